/*
 * The control of the group page: prepares the group object and its sheets (groupObj.reports) and
 * asks the view servlet (groupObj.servlet) for its actions.
 *   _loadSheet    action 3: calculates one sheet, answers its HTML (the whole sheet)
 *   _submitGroup  action 25: saves the edited cells of every input sheet in one transaction
 */
function _initReportGroup(groupObj) {
	for (var i = 0; i < groupObj.reports.length; i++) {
		var sheet = groupObj.reports[i];
		_initEventDispatcher(sheet);
		sheet.changed = {};
	}
}

function _loadSheet(groupObj, sheet, callback) {
	var params = {
		action: 3,
		name: sheet.name,
		reportName: _base64(sheet.reportName),
		cacheId: sheet.cacheId,
		isInput: sheet.isInput,
		contextPath: groupObj.contextPath
	};
	$.post(groupObj.servlet, params, callback, 'json').fail(function(xhr) {
		callback({ status: false, error: xhr.status + ' ' + xhr.statusText });
	});
}

/*
 * Runs the group's validity rules (group_valid, when the tag wrote them), then posts every input
 * sheet as reportName||cacheId||data||name, each but the cache id in Base64, joined by ||.
 */
function _submitGroup(groupObj, callback) {
	if (groupObj.validOnSubmit && typeof group_valid == 'function' && !group_valid()) {
		return;
	}
	var datas = [];
	for (var i = 0; i < groupObj.reports.length; i++) {
		var sheet = groupObj.reports[i];
		if (sheet.isInput) {
			datas.push(_base64(sheet.reportName), sheet.cacheId, _base64(_inputData(sheet)), _base64(sheet.name));
		}
	}
	$.post(groupObj.servlet, { action: 25, datas: datas.join('||') }, callback, 'json').fail(function(xhr) {
		callback({ status: false, error: xhr.status + ' ' + xhr.statusText });
	});
}
