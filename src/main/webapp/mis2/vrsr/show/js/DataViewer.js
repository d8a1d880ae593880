/*
 * The viewer of the fast and pivot report page that ShowFastPivotTag writes:
 *
 *   new DataViewer(contextPath, reportId, filePath, reportType, $container, width, height).init().show();
 *
 * reportType "pivot" talks to ShowPivotReportServlet, any other value to ShowFastReportServlet.
 * reportId is a resource id (demoFast, demoPivot) or an id under which the report is already
 * registered (as FastReportModuleEntry answers it). Action 0 answers the reportDefineId under
 * which it registered the report; every later request of the page sends it back.
 */
function DataViewer(contextPath, reportId, filePath, reportType, $container, width, height) {
	this.contextPath = contextPath;
	this.isPivot = reportType === "pivot";
	this.servlet = contextPath + (this.isPivot ? "/showPivotReportServlet" : "/showFastReportServlet");
	this.$container = $container;
	this.width = width;
	this.height = height;
	// sent with every request
	this.params = { resID: reportId };
	if (DataViewer.isDefineId(reportId)) {
		this.params.reportDefineId = reportId;
	}
	if (filePath && filePath !== "null") {
		this.params.serverPath = filePath; // the definition's file
	}
	this.rowBegin = 0;
	this.colBegin = 0;
}

/** Rows of a fast page; rows and columns of a pivot window. */
DataViewer.PAGE_ROWS = 20;
DataViewer.WINDOW_COLS = 10;

/** Ids handed out by ReportConfigManager and ReportCacheManager: "report_define_<n>", "fast_report_define_<n>". */
DataViewer.isDefineId = function (id) {
	return /report_define_\d+$/.test(id);
};

/** Builds the toolbar and the areas of the report in the container. */
DataViewer.prototype.init = function () {
	var self = this;
	this.$toolbar = $('<div class="toolbarTopClass"></div>');
	this.$title = $('<div class="dataViewerTitle"></div>');
	this.$grid = $('<div class="dataViewerGrid"></div>');
	this.$foot = $('<div class="dataViewerFoot"></div>');
	this.$chart = $('<div class="dataViewerChart"></div>');
	if (this.width > 0) {
		this.$grid.css({ maxWidth: this.width + "px", overflow: "auto" });
	}
	this.$container.append(this.$toolbar, this.$title, this.$grid, this.$foot, this.$chart);

	this.button("Previous", function () { self.moveRows(-DataViewer.PAGE_ROWS); });
	this.button("Next", function () { self.moveRows(DataViewer.PAGE_ROWS); });
	if (this.isPivot) {
		this.button("Left", function () { self.moveCols(-DataViewer.WINDOW_COLS); });
		this.button("Right", function () { self.moveCols(DataViewer.WINDOW_COLS); });
	}
	this.$position = $('<span class="dataViewerPosition"></span>').appendTo(this.$toolbar);
	this.button("Excel", function () { self.exportTo("excel"); });
	this.button("Word", function () { self.exportTo("word"); });
	this.button("Chart", function () { self.chart(); });
	return this;
};

DataViewer.prototype.button = function (label, onClick) {
	$('<button type="button"></button>').text(label).click(onClick).appendTo(this.$toolbar);
};

/** Opens the report (action 0), then shows its first page. */
DataViewer.prototype.show = function () {
	this.request(0, {}, function (config) {
		this.config = config;
		if (config.reportDefineId) {
			this.params.reportDefineId = config.reportDefineId;
		}
		var css = config.css || {};
		this.$title.text(config.title || "").css(DataViewer.style(css.title));
		this.$foot.text(config.foot || "").css(DataViewer.style(css.foot));
		this.refresh();
	});
	return this;
};

/** Asks the size of the report (action 1), then its current page (fast: action 3, pivot: action 4). */
DataViewer.prototype.refresh = function () {
	this.request(1, {}, function (size) {
		this.rowCount = parseInt(size.reportRowCount, 10);
		this.colCount = parseInt(size.reportColCount, 10);
		this.rowBegin = DataViewer.clamp(this.rowBegin, this.rowCount, DataViewer.PAGE_ROWS);
		var end = Math.min(this.rowBegin + DataViewer.PAGE_ROWS, this.rowCount);
		this.$position.text(" Rows " + (this.rowBegin + 1) + "-" + end + " of " + this.rowCount + " ");
		if (this.isPivot) {
			this.colBegin = DataViewer.clamp(this.colBegin, this.colCount, DataViewer.WINDOW_COLS);
			this.request(4, { rowBegin: this.rowBegin, rowLength: DataViewer.PAGE_ROWS,
				colBegin: this.colBegin, colLength: DataViewer.WINDOW_COLS }, this.draw);
		} else {
			this.request(3, { begin: this.rowBegin, length: DataViewer.PAGE_ROWS,
				groupStyle: this.config.groupStyle }, this.draw);
		}
	});
};

DataViewer.prototype.moveRows = function (by) {
	this.rowBegin = DataViewer.clamp(this.rowBegin + by, this.rowCount, DataViewer.PAGE_ROWS);
	this.refresh();
};

DataViewer.prototype.moveCols = function (by) {
	this.colBegin = DataViewer.clamp(this.colBegin + by, this.colCount, DataViewer.WINDOW_COLS);
	this.refresh();
};

/** The first row (column) of a window of length within count, as the pivot servlet also shifts a last window. */
DataViewer.clamp = function (begin, count, length) {
	return Math.max(0, Math.min(begin, count - length));
};

/** Draws a page: the corner and the column headers above, the row headers and the data below. */
DataViewer.prototype.draw = function (page) {
	var self = this;
	var css = this.config.css || {};
	var names = page.dispValues || {};
	var corner = page.cornerData || [], cols = page.colData || [], rows = page.rowData || [], data = page.data || [];
	var headerWidth = rows.length > 0 ? rows[0].length : (corner[0] || []).length;
	var $table = $('<table class="dataViewerTable"></table>').css("borderCollapse", "collapse");
	var i, j;

	for (i = 0; i < Math.max(corner.length, cols.length); i++) {
		var $head = $("<tr></tr>").appendTo($table);
		for (j = 0; j < headerWidth; j++) {
			$head.append(this.cell((corner[i] || [])[j], css.corner, names));
		}
		for (j = 0; j < (cols[i] || []).length; j++) {
			var $col = this.cell(cols[i][j], css.colHeader, names).appendTo($head);
			if (this.isPivot) {
				this.onClick($col, function (level, k) {
					self.toggleMember("colHeader", level, cols[level][k].v, cols[level + 1] && cols[level + 1][k].v);
				}, i, j);
			}
		}
	}

	for (i = 0; i < data.length; i++) {
		var state = data[i].length > 0 ? data[i][0].s : undefined;
		var rowCss = state === -2 ? css.sumHeader : state === -1 || state === 0 ? css.subSumHeader
				: i % 2 === 0 ? css.data1 : css.data2;
		var $tr = $("<tr></tr>").appendTo($table);
		for (j = 0; j < (rows[i] || []).length; j++) {
			var $row = this.cell(rows[i][j], state < 0 ? rowCss : css.rowHeader).appendTo($tr);
			this.onClick($row, function (r, level) {
				if (self.isPivot) {
					self.toggleMember("rowHeader", level, rows[r][level].v, rows[r][level + 1] && rows[r][level + 1].v);
				} else {
					self.toggleGroup(rows, r, level);
				}
			}, i, j);
		}
		for (j = 0; j < data[i].length; j++) {
			$tr.append(this.cell(data[i][j], rowCss));
		}
	}
	this.$grid.empty().append($table);
};

DataViewer.prototype.onClick = function ($cell, handler, a, b) {
	$cell.css("cursor", "pointer").click(function () { handler(a, b); });
};

/**
 * One cell: its formatted value (fv) or value (v), the title in names where it has one (the fast
 * page's field names), an image where the value is one (the pivot's corner).
 */
DataViewer.prototype.cell = function (cell, areaCss, names) {
	cell = cell || {};
	var $td = $("<td></td>").css(DataViewer.style(areaCss)).css({ border: "1px solid #c0c0c0", padding: "2px 4px" });
	var value = cell.fv !== undefined ? cell.fv : cell.v;
	if (names && names[value]) {
		value = names[value];
	}
	if (/\.(jpg|png|gif)$/i.test(value)) {
		$td.append($("<img>").attr("src", value));
	} else {
		$td.text(value === undefined || value === null ? "" : String(value));
	}
	var width = cell.cellWidth || this.config.colWidth;
	if (width) {
		$td.css("minWidth", parseFloat(width) + "px");
	}
	if (this.config.rowHeight) {
		$td.css("height", parseFloat(this.config.rowHeight) + "px");
	}
	if (cell.foreColor) {
		$td.css("color", cell.foreColor);
	}
	if (cell.backColor) {
		$td.css("backgroundColor", cell.backColor);
	}
	return $td;
};

/**
 * Fast page: a click on a group cell folds the group of that row (action 5); on a folded group's
 * row (state 0) it unfolds it (action 4) from the group's first row.
 */
DataViewer.prototype.toggleGroup = function (rows, r, level) {
	var cell = rows[r][level];
	if (cell.s === 1) {
		this.request(5, { level: level, rowno: this.rowBegin + r }, this.refresh);
	} else if (cell.s === 0) {
		var first = r;
		while (first > 0 && rows[first - 1][level].s === 0 && rows[first - 1][level].v === cell.v) {
			first--;
		}
		this.request(4, { level: level, rowno: this.rowBegin + first }, this.refresh);
	}
};

/**
 * Pivot page: a click on a header member expands it to the next dimension (action 5), or
 * collapses it (action 6) when the next level already shows its members.
 */
DataViewer.prototype.toggleMember = function (clz, level, value, nextValue) {
	if (value === undefined || value === "") {
		return;
	}
	var expanded = nextValue !== undefined && nextValue !== "";
	this.request(expanded ? 6 : 5, { level: level, clz: clz, dimValue: value }, this.refresh);
};

/** Downloads the report in the format (fast: action 7, pivot: action 8). */
DataViewer.prototype.exportTo = function (format) {
	var params = $.extend({ action: this.isPivot ? 8 : 7, format: format }, this.params);
	window.location.href = this.servlet + "?" + $.param(params);
};

/** Draws the report's chart (fast: action 10, pivot: action 11) below the grid. */
DataViewer.prototype.chart = function () {
	this.request(this.isPivot ? 11 : 10, {}, function (answer) {
		if (answer.state !== 200) {
			this.$chart.text(answer.message || "");
			return;
		}
		this.$chart.empty().append($("<img>").attr({ src: this.contextPath + answer.path + "?t=" + new Date().getTime(),
			width: answer.width, height: answer.height }));
	});
};

/**
 * Posts action with the page's parameters and extra ones; calls done on this viewer with the
 * answer, or shows the answer's error in the grid.
 */
DataViewer.prototype.request = function (action, extra, done) {
	var self = this;
	$.ajax({
		url: this.servlet,
		type: "POST",
		data: $.extend({ action: action }, this.params, extra),
		dataType: "text"
	}).done(function (text) {
		var answer;
		try {
			answer = text ? JSON.parse(text) : {};
		} catch (e) {
			self.showError(text);
			return;
		}
		if (answer.state === 500 || answer.error === true) {
			self.showError(answer.message || answer.data);
		} else if (answer.tooLarge) {
			self.showError("The report is too large to show.");
		} else {
			done.call(self, answer);
		}
	}).fail(function (xhr) {
		self.showError(xhr.status + " " + xhr.statusText);
	});
};

DataViewer.prototype.showError = function (message) {
	this.$grid.empty().append($('<div class="dataViewerError"></div>').text(message));
};

/** The css of an area as the answer gives it ({"fontSize":"12", ...}); a plain number is in pixels. */
DataViewer.style = function (areaCss) {
	var style = {};
	for (var key in areaCss || {}) {
		var value = areaCss[key];
		style[key] = key === "fontSize" && /^\d+$/.test(value) ? value + "px" : value;
	}
	return style;
};
