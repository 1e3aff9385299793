// Browser functions called by the HTML the ConfiForms field types and macros generate.
function setInternalDate(el, name, prefix) {
  var f = el.form || document, v = function (p) { var s = f.querySelector('[name="i_sel_' + name + '_' + p + '_' + prefix + '"]'); return s ? s.value : ''; };
  var d = v('day'), m = v('month'), y = v('year'), h = f.querySelector('input[name="' + name + '"][data-prefix="' + prefix + '"]');
  if (h) h.value = d && m && y ? d + '.' + m + '.' + y : '';
}
function refreshCaptcha(el, name) {
  var img = document.getElementById('i_' + name + 'Captcha');
  if (img) img.src = img.src.split('?')[0] + '?t=' + new Date().getTime();
}
function cfToggleExpand(el) {
  var c = el.parentNode.nextElementSibling;
  if (c) c.style.display = c.style.display === 'none' ? '' : 'none';
}
// Calls an address of this site (data: FormData, a query string, or null for a GET); done(text, status).
function cfAjax(method, url, data, done) {
  var x = new XMLHttpRequest();
  x.open(method, url);
  if (typeof data === 'string') x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
  x.onload = function () { done(x.responseText, x.status); };
  x.send(data);
}
// Puts fetched HTML into an element and runs the scripts it holds (innerHTML alone runs none).
function cfSetHtml(el, html) {
  el.innerHTML = html;
  el.querySelectorAll('script').forEach(function (s) {
    var n = document.createElement('script');
    if (s.src) n.src = s.src; else n.text = s.text;
    s.parentNode.replaceChild(n, s);
  });
}
