/*
 * Stand-in for the reporting engine's dialog script (served by the engine servlet's action 10 from
 * the class path). It holds only what the project's pages and the engine's forms call: one popup
 * frame over the page, opened on a URL (the Excel import form), sized and closed by the page that
 * it shows (parent._popupResizeTo, parent.rq_hidePopWin).
 */

/* Opens url in the popup frame, width x height pixels, in the middle of the window's top. */
function rq_showPopWin(url, width, height) {
	var frame = document.getElementById('rq_popupFrame');
	if (frame === null) {
		var box = document.createElement('div');
		box.id = 'rq_popupContainer';
		box.style.cssText = 'position:fixed;top:60px;left:50%;z-index:1000;background:#fff;border:1px solid #808080;';
		frame = document.createElement('iframe');
		frame.id = 'rq_popupFrame';
		frame.name = 'rq_popupFrame';
		frame.frameBorder = '0';
		box.appendChild(frame);
		document.body.appendChild(box);
	}
	_popupResizeTo(width, height);
	frame.parentNode.style.display = '';
	frame.src = url;
}

/* Closes the popup frame. */
function rq_hidePopWin() {
	var box = document.getElementById('rq_popupContainer');
	if (box !== null) {
		box.style.display = 'none';
	}
}

/* Sizes the popup frame to width x height pixels. */
function _popupResizeTo(width, height) {
	var frame = document.getElementById('rq_popupFrame');
	frame.style.width = width + 'px';
	frame.style.height = height + 'px';
	frame.parentNode.style.marginLeft = -Math.round(width / 2) + 'px';
}
