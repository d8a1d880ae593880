/*
 * Loaded by the report pages and the group page alike.
 *
 * _initEventDispatcher(obj): gives a report or group object bind(type, handler) and
 * fire(type, arg...). The input cells fire "cellChange" with the edited cell.
 *
 * The input cells: a report drawn with isInput marks its writable cells writable="true", with the
 * id <name>_<cell> (report1_B2) and the shown value in the attribute value. _bindInputCells makes
 * them editable; _inputData gives the edited cells as the data that the view servlet's submit
 * reads; _base64 encodes a text as the servlet decodes it (UTF-8, Base64).
 */
function _initEventDispatcher(obj) {
	var handlers = {};
	obj.bind = function(type, handler) {
		(handlers[type] = handlers[type] || []).push(handler);
	};
	obj.fire = function(type) {
		var args = Array.prototype.slice.call(arguments, 1);
		var list = handlers[type] || [];
		for (var i = 0; i < list.length; i++) {
			list[i].apply(obj, args);
		}
	};
}

function _base64(text) {
	return window.btoa(unescape(encodeURIComponent(text)));
}

/* A click on a writable cell of obj's report in container opens a text field on it. */
function _bindInputCells(obj, container) {
	obj.changed = {};
	$(container).find('td[writable="true"]').on('click', function() {
		_editCell(obj, this);
	});
}

/* Leaving the field (or Enter) shows the value in the cell and keeps it in obj.changed. */
function _editCell(obj, cell) {
	if ($(cell).children('input').length > 0) {
		return;
	}
	var old = cell.getAttribute('value') || '';
	var editor = $('<input type="text"/>').val(old).css('width', '100%');
	var done = false;
	$(cell).empty().append(editor);
	editor.on('keydown', function(e) {
		if (e.keyCode == 13) {
			editor.blur();
		}
	});
	editor.on('blur', function() {
		if (done) {
			return;
		}
		done = true;
		var value = editor.val();
		$(cell).text(value);
		if (value != old) {
			cell.setAttribute('value', value);
			obj.changed[cell.id.substring(obj.name.length + 1)] = value;
			obj.fire('cellChange', cell);
		}
	});
	editor.focus();
}

/* The edited cells of obj: B2="value";C3="value", backslash and quote escaped. */
function _inputData(obj) {
	var data = [];
	for (var cell in obj.changed) {
		data.push(cell + '="' + obj.changed[cell].replace(/\\/g, '\\\\').replace(/"/g, '\\"') + '"');
	}
	return data.join(';');
}
