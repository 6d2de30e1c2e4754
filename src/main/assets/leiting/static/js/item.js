// Filled by the app; paged details arrive wrapped once more, so the outer call gets no object.
function callbackFun(json) {
	if (!json || !json.title) {
		return;
	}
	$('#title').text(json.title);
	// Saved images are named relative to the gameguide folder beside leiting.
	$('#content').html(String(json.content).replace(/src="downloadimage\//g, 'src="../gameguide/downloadimage/'));
}
