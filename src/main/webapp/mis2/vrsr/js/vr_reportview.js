/*
 * The view of a report page: new ReportView(rptObj).init() draws the toolbar in
 * #<name>_toolbarDivTop and the report's page in #<name>_reportDiv.
 * Toolbar: one button per enabled export flag (sets format on <name>_saveAs_form and submits it),
 * previous/next page when the report has more than one page, Submit on an input report, and
 * there the Excel import (needImportExcel) in the engine's popup frame (rqdialog.js).
 */
var _SAVE_AS = [
	['needSaveAsExcel', 'excel', '导出Excel'],
	['needSaveAsPdf', 'pdf', '导出PDF'],
	['needSaveAsWord', 'word', '导出Word'],
	['needSaveAsText', 'text', '导出文本'],
	['needSaveAsCsv', 'csv', '导出CSV'],
	['needSaveAsRat', 'rat', '导出RAT']
];

function ReportView(rptObj) {
	this.rpt = rptObj;
	this.reportDiv = $('#' + rptObj.name + '_reportDiv');
	this.toolbar = $('#' + rptObj.name + '_toolbarDivTop');
}

ReportView.prototype.init = function() {
	var view = this;
	var name = this.rpt.name;
	for (var i = 0; i < _SAVE_AS.length; i++) {
		if (this.rpt[_SAVE_AS[i][0]] === true) {
			this.button(name + '_saveAs_' + _SAVE_AS[i][1], _SAVE_AS[i][2], (function(format) {
				return function() {
					view.saveAs(format);
				};
			})(_SAVE_AS[i][1]));
		}
	}
	this.pager = $('<span/>').hide().appendTo(this.toolbar);
	this.button(name + '_prevPage', '上一页', function() {
		view.showPage(view.rpt.page - 1);
	}, this.pager);
	this.pageLabel = $('<span/>').appendTo(this.pager);
	this.button(name + '_nextPage', '下一页', function() {
		view.showPage(view.rpt.page + 1);
	}, this.pager);
	if (this.rpt.isInput) {
		this.button(name + '_submit', '提交', function() {
			view.submit();
		});
		if (this.rpt.needImportExcel === true) {
			this.button(name + '_importExcel', this.rpt.importExcelLabel, function() {
				view.importExcel();
			});
		}
	}
	this.showPage(1);
};

ReportView.prototype.button = function(id, label, click, parent) {
	return $('<button type="button"/>').attr('id', id).text(label).on('click', click).appendTo(parent || this.toolbar);
};

ReportView.prototype.showPage = function(page) {
	var view = this;
	if (page < 1 || page > this.rpt.pageCount) {
		return;
	}
	this.rpt.page = page;
	_loadReport(this.rpt, function(answer) {
		view.show(answer);
	});
};

/* Draws an answer of action 3 or of a refreshing submit; an error as text in the report area. */
ReportView.prototype.show = function(answer) {
	if (!answer.status) {
		this.reportDiv.text(answer.error);
		return;
	}
	if (answer.cacheId) {
		_setCacheId(this.rpt, answer.cacheId);
	}
	this.rpt.pageCount = answer.pageCount;
	this.reportDiv.html(answer.html);
	if (this.rpt.isInput) {
		_bindInputCells(this.rpt, this.reportDiv);
	}
	this.pageLabel.text(' ' + this.rpt.page + ' / ' + this.rpt.pageCount + ' ');
	this.pager.toggle(this.rpt.pageCount > 1);
};

ReportView.prototype.saveAs = function(format) {
	var form = document.getElementById(this.rpt.name + '_saveAs_form');
	form.elements['format'].value = format;
	form.submit();
};

/* Opens the import form (action 33) for this report's cache; its answer fills the table of the report's name. */
ReportView.prototype.importExcel = function() {
	var rpt = this.rpt;
	var params = { action: 33, cachedId: rpt.cacheId, fileName: rpt.reportName, srcType: rpt.srcType,
		webTableName: rpt.name, backAndRefresh: rpt.backAndRefresh, params: rpt.params, inputListener: rpt.inputListener };
	for (var key in params) {
		if (params[key] == null || params[key] === '') {
			delete params[key];
		}
	}
	rq_showPopWin(rpt.servlet + '?' + $.param(params), 400, 180);
};

/* Submits the edited cells; with backAndRefresh shows the recalculated page, an error as a message. */
ReportView.prototype.submit = function() {
	var view = this;
	_submitReport(this.rpt, function(answer) {
		if (!answer.status) {
			alert(answer.error);
		} else if (answer.html !== undefined) {
			view.show(answer);
		} else {
			view.rpt.changed = {};
		}
	});
};
