/*
 * The view of the group page: new GroupView(groupObj).init() draws one tab per sheet in
 * #tabs_<name>, every sheet in its own area of #groupDiv_<name> (all loaded at once, as the
 * group's rules read cells of several sheets), and Submit in #topToolbar_<name> when the group
 * has an input sheet. An edited cell calls group_autoCalc(cell id) when the tag wrote it.
 */
function GroupView(groupObj) {
	this.group = groupObj;
	this.tabs = $('#tabs_' + groupObj.name);
	this.content = $('#groupDiv_' + groupObj.name);
	this.toolbar = $('#topToolbar_' + groupObj.name);
}

GroupView.prototype.init = function() {
	var view = this;
	var group = this.group;
	if (group.isInput) {
		$('<button type="button"/>').attr('id', group.name + '_submit').text(group.submit || '提交')
			.on('click', function() {
				view.submit();
			}).appendTo(this.toolbar);
	}
	for (var i = 0; i < group.reports.length; i++) {
		this.addSheet(group.reports[i], i);
	}
	this.select(0);
};

GroupView.prototype.addSheet = function(sheet, index) {
	var view = this;
	var area = $('<div/>').attr('id', sheet.name + '_reportDiv').appendTo(this.content);
	$('<span class="tab"/>').attr('id', sheet.name + '_tab').text(sheet.title).css('cursor', 'pointer')
		.css('margin-right', '12px').on('click', function() {
			view.select(index);
		}).appendTo(this.tabs);
	sheet.bind('cellChange', function(cell) {
		if (typeof group_autoCalc == 'function') {
			group_autoCalc(cell.id);
		}
	});
	_loadSheet(this.group, sheet, function(answer) {
		if (!answer.status) {
			area.text(answer.error);
			return;
		}
		area.html(answer.html);
		if (sheet.isInput) {
			_bindInputCells(sheet, area);
		}
	});
};

/* Shows sheet index, hides the others, marks its tab. */
GroupView.prototype.select = function(index) {
	var group = this.group;
	for (var i = 0; i < group.reports.length; i++) {
		var name = group.reports[i].name;
		$('#' + name + '_reportDiv').toggle(i == index);
		$('#' + name + '_tab').css('color', i == index ? group.tabHLFontColor : group.tabFontColor);
	}
};

GroupView.prototype.submit = function() {
	var group = this.group;
	_submitGroup(group, function(answer) {
		if (!answer.status) {
			alert(answer.error);
			return;
		}
		for (var i = 0; i < group.reports.length; i++) {
			group.reports[i].changed = {};
		}
	});
};
