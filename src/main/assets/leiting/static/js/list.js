// Filled by the app: dataCallback (featured), pageCallback (ordinary, appended), fun (switch area).
function listItems(json) {
	var html = '';
	$.each(json.data || [], function(i, item) {
		var href = 'item.html?' + item.ID + (item.page ? '#page' + item.page : '');
		html += '<li><a href="' + href + '">' + $('<span>').text(item.title).html() + '</a></li>';
	});
	return html;
}

function dataCallback(json) {
	$('#jinghua').html(listItems(json));
}

function pageCallback(json) {
	$('#putong').append(listItems(json));
}

function fun(json) {
	$('#block').html(listItems(json));
}

function loading() {
	$('#main').hide();
	$('#loading').show();
}
