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
