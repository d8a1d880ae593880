/*
 * Stand-in for the reporting engine's input script (served by the engine servlet's action 10 from
 * the class path, also under the name input4ns.js). It holds only what the project's pages and the
 * engine's answers call: _parseValue, which the group tag's validity and auto-calc rules use to
 * read a cell, and the functions through which the Excel import's answer fills the page's cells.
 * The stand-in's HTML gives cells no input data type and no format.
 */

/* The value of a cell: its value attribute (input cells, calculated cells) or else its text; a number when it reads as one. */
function _parseValue(cell) {
	var value = cell.getAttribute('value');
	if (value === null) {
		value = cell.textContent;
	}
	value = value.replace(/^\s+|\s+$/g, '');
	if (value !== '' && !isNaN(Number(value))) {
		return Number(value);
	}
	return value;
}

/* Whether value suits the input data type of cell cellName: the stand-in's cells carry none, so every value does. */
function _checkDataType(type, value, cellName) {
	return true;
}

/*
 * Gives an input cell value and shows disp, and records the change in the page's report object
 * (rptObj_<table id>) as an edit by hand does, so that Submit saves it.
 */
function _setEditingValue(cell, value, disp) {
	var table = cell.parentNode;
	while (table.tagName != 'TABLE') {
		table = table.parentNode;
	}
	cell.setAttribute('value', value);
	cell.textContent = disp;
	var rpt = window['rptObj_' + table.id];
	if (rpt && rpt.changed) {
		rpt.changed[cell.id.substring(table.id.length + 1)] = value;
		rpt.fire('cellChange', cell);
	}
}

/* As _setEditingValue; the stand-in has no code lists, so the value is also what is shown. */
function _setEditingValue2(cell, value) {
	_setEditingValue(cell, value, value);
}

/* Shows a calculated or set cell's value; the stand-in's cells have no format to show it in. */
function _formatCalcValue(cell) {
	cell.textContent = cell.getAttribute('value');
}
