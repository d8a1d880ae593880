/*
 * The control of a report page (the view, HTML and input tags): prepares the page's report
 * object and asks the view servlet (rptObj.servlet) for its actions.
 *   _loadReport    action 3: calculates the report, answers the HTML of page rptObj.page
 *   _submitReport  action 10 through the page's <name>_submitForm: saves the edited cells
 */
function _initViewReport(rptObj) {
	rptObj.page = 1;
	rptObj.pageCount = 1;
}

function _initInputReport(rptObj) {
	rptObj.isInput = true;
	rptObj.changed = {};
}

/* What the servlet needs to find and draw the report. */
function _reportParams(rptObj) {
	var params = {
		name: rptObj.name,
		reportName: _base64(rptObj.reportName),
		cacheId: rptObj.cacheId,
		isInput: rptObj.isInput,
		page: rptObj.page
	};
	var copied = ['vrCacheId', 'needPage', 'width', 'height', 'scale', 'contextPath'];
	for (var i = 0; i < copied.length; i++) {
		if (rptObj[copied[i]] !== undefined) {
			params[copied[i]] = rptObj[copied[i]];
		}
	}
	return params;
}

function _loadReport(rptObj, callback) {
	var params = _reportParams(rptObj);
	params.action = 3;
	$.post(rptObj.servlet, params, callback, 'json').fail(function(xhr) {
		callback({ status: false, error: xhr.status + ' ' + xhr.statusText });
	});
}

/* A new cache (after a recalculation) goes to the object and to the page's forms. */
function _setCacheId(rptObj, cacheId) {
	rptObj.cacheId = cacheId;
	$('#' + rptObj.name + '_submitForm, #' + rptObj.name + '_saveAs_form').find('input[name="cacheId"]').val(cacheId);
}

/*
 * Posts the edited cells to the submit form's target, unless the page set its validity flag
 * (<name>_validOnSubmit) to false; with backAndRefresh the answer holds the recalculated page.
 */
function _submitReport(rptObj, callback) {
	if (rptObj.validOnSubmit && window[rptObj.name + '_validOnSubmit'] === false) {
		return;
	}
	var form = document.getElementById(rptObj.name + '_submitForm');
	form.elements['data'].value = _base64(_inputData(rptObj));
	// the form holds the report and its cache; the rest draws the answer's page
	var extra = _reportParams(rptObj);
	delete extra.reportName;
	delete extra.cacheId;
	extra.backAndRefresh = rptObj.backAndRefresh;
	$.post(form.action, $(form).serialize() + '&' + $.param(extra), callback, 'json').fail(function(xhr) {
		callback({ status: false, error: xhr.status + ' ' + xhr.statusText });
	});
}
