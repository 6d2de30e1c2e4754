// Filled by the app with the saved articles.
function pageCallback(json) {
	var html = '';
	$.each(json.data || [], function(i, item) {
		html += '<li><a href="item.html?' + item.ID + '">' + $('<span>').text(item.title).html() + '</a></li>';
	});
	$('#local').html(html);
}
