// Filled by the app with the saved articles; the links are made as list.js makes them.
function pageCallback(json) {
	$('#local').html(listItems(json));
}
