/*
 * Stand-in for the reporting engine's input script (served by the engine servlet's action 10 from
 * the class path). It holds only what the project's pages call: _parseValue, which the group
 * tag's validity and auto-calc rules use to read a cell.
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
