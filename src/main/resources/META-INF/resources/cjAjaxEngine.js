// Browser side of the ajaxselect tags: the _fill function that seltag writes calls this with the
// request uri, its _handler, and the page's error, beforeAction and afterAction (each may be null).
function cjAjaxEngine(uri, handler, error, beforeAction, afterAction)
{
	var req=new XMLHttpRequest();
	if (beforeAction!=null)
		beforeAction();
	req.onreadystatechange=function()
	{
		if (req.readyState!=4)
			return;
		if (req.status==200)
			handler(req.responseText, req.responseXML);
		else if (error!=null)
			error(req.status, req.statusText);
		if (afterAction!=null)
			afterAction();
	};
	req.open('GET', uri, true);
	req.send(null);
}
