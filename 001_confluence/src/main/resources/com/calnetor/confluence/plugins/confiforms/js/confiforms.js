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
// Registration form and its fields: field rules, the functions the field types' HTML calls, and markup only a script uses.
function cfId(f, id) { return (f || document).querySelector('[id="' + id + '"]'); }
function cfShow(e, on) { if (e) e.style.display = on ? '' : 'none'; }
function cfRules(f, fld) {
  var d = new FormData(f);
  d.append('fld', fld);
  cfAjax('POST', '/ajax/confiforms/applyrules.action', d, function (t) {
    var r = JSON.parse(t);
    if (r.error) showConfiFormsMessage(r.error, true);
    r.actions.forEach(function (a) { cfApply(f, a); });
  });
}
// Applies one action of the rules' answer to the field, container or form it names.
function cfApply(f, a) {
  var k = a.action, n = a.field, v = a.value, e = cfId(f, 'i_' + n) || f.querySelector('[data-internal-field-id="i_' + n + '"]'), h = /^Show/.test(k);
  if (/field$/.test(k) && /^(Show|Hide)/.test(k)) f.querySelectorAll('.i_holdingrow_' + n).forEach(function (r) { cfShow(r, h); });
  else if (/container$/.test(k)) document.querySelectorAll(a.container).forEach(function (r) { cfShow(r, h); });
  else if (/^(Set value|Reset|Set expression|Lookup)/.test(k)) {
    if (a.complex) { cfId(f, 'i_' + n + '_Value').value = v; e = cfId(f, 'i_' + n + '_Label'); v = a.label; }
    if (!e || k == 'Set value if empty' && e.value) return;
    if (a.fieldGroupVal) f.querySelectorAll('[name="' + n + '"]').forEach(function (i) { i.checked = v.split(',').indexOf(i.value) >= 0; });
    else if (e.type == 'checkbox') e.checked = v == 'true' || v == e.value;
    else e.value = v;
    if (!a.noPropagation) e.dispatchEvent(new Event('change', {bubbles: true}));
  } else if (/readonly|Filter/.test(k)) {
    var s = document.createElement('span');
    (cfId(f, 'i_holdingrow_' + n) || e).replaceWith(s);
    cfSetHtml(s, v + (a.label || ''));
  } else if (/CSS/.test(k)) e.style.cssText += ';' + v;
  else if (k == 'Set field label') (f.querySelector('label[for="i_' + n + '"]') || {}).innerHTML = v;
  else if (/submit/.test(k)) f.querySelector('[type=submit]').value = v;
  else if (/title/.test(k) && f.previousElementSibling && f.previousElementSibling.tagName == 'H3') f.previousElementSibling.innerHTML = v;
  else if (/JavaScript/.test(k)) new Function(v)();
}
function showConfiFormsMessage(msg, isError) {
  var d = document.createElement('div');
  d.className = 'aui-message aui-message-' + (isError ? 'error' : 'info');
  d.textContent = msg;
  (document.getElementById('main-content') || document.body).prepend(d);
}
// Smart classifier: the rows (#i_<name>HolderJSON) that match the choices made up to the given select.
function cfClassRows(name, field, form) {
  var p = 'i_' + name + '_', sels = (form || document).querySelectorAll('select[id^="' + p + '"]');
  return JSON.parse(cfId(form, 'i_' + name + 'HolderJSON').textContent || '[]').filter(function (r) {
    for (var i = 0, k; i < sels.length; i++) {
      if (r[k = sels[i].id.slice(p.length)] != sels[i].value) return false;
      if (k == field) break;
    }
    return true;
  });
}
function filterClassifierChoices(name, field, next, form) {
  var p = 'i_' + name + '_', rows = cfClassRows(name, field, form), after = 0, seen = {};
  (form || document).querySelectorAll('select[id^="' + p + '"]').forEach(function (s) {
    var k = s.id.slice(p.length);
    if (after) { s.innerHTML = '<option></option>'; cfShow(s, k == next && rows.length); cfShow(cfId(form, 'i_labelfor_' + name + '_' + k), k == next && rows.length); }
    if (k == field) after = 1;
  });
  rows.forEach(function (r) { if (!seen[r[next]]) { seen[r[next]] = 1; cfId(form, p + next).add(new Option(r[next + '_caption'], r[next])); } });
  cfId(form, 'i_' + name).value = '';
  cfShow(cfId(form, p + 'span'), 0);
  cfShow(cfId(form, p + 'span_error'), 0);
}
function setClassifierValue(name, field, form) {
  var r = cfId(form, 'i_' + name + '_' + field).value && cfClassRows(name, null, form)[0];
  cfId(form, 'i_' + name).value = r ? r.id : '';
  cfShow(cfId(form, 'i_' + name + '_span'), r);
  cfShow(cfId(form, 'i_' + name + '_span_error'), !r);
}
// Smart multi-row: reloads the pane (the input's next element) with the rows of the ids in el, or adds one empty row.
function cfRefreshMultiRowPane(el, field, formName, pageId, fields, renderType, addOnTop) {
  var add = el.cfAdd, p = el.nextElementSibling, b = p.tBodies ? p.tBodies[0] : p, s = document.createElement(p.tBodies ? 'tbody' : 'div');
  el.cfAdd = 0;
  cfAjax('GET', '/ajax/confiforms/rendermultirow.action?pageId=' + pageId + '&formName=' + encodeURIComponent(formName) + '&fields=' + encodeURIComponent(fields)
      + '&fieldName=' + encodeURIComponent(field) + '&type=' + renderType + '&addOnTop=' + addOnTop + (add ? '' : '&refresh=true&entryIds=' + encodeURIComponent(el.value)), null, function (t) {
    cfSetHtml(s, t);
    if (!add) b.innerHTML = '';
    for (var first = b.firstChild; s.firstChild;) b.insertBefore(s.firstChild, addOnTop ? first : null);
  });
}
function cfLookup(el, url, box) {
  cfAjax('GET', '/plugins/servlet/confiform/' + url + '?appLink=' + encodeURIComponent(el.getAttribute('appLink')) + '&key=' + encodeURIComponent(el.value), null, function (t) { cfSetHtml(box, el.value ? t : ''); });
}
function lookupJiraIssueDetails(el, name) {
  cfId(el.form, 'i_' + name + '_Value').value = el.value.split(' ')[0];
  cfLookup(el, 'jira', cfId(el.form, 'i_' + name + '_jira_info'));
}
function lookupInsightObjectDetails(el, name) { cfLookup(el, 'insight', cfId(el.form, 'i_' + name + '_insight_info')); }
function cfFilterSubCascading(el) {
  var s = cfId(el.form, el.id + '_sub');
  s.value = '';
  cfShow(s, el.value);
  [].forEach.call(s.options, function (o) { if (o.value) cfShow(o, o.getAttribute('data-ref') == el.value); });
}
function clearCanvasIfAsked(el) { if (!el.value && el.cfCanvas) el.cfCanvas.clear(); }
function showImageInDialog(url) {
  var d = document.createElement('dialog'), i = new Image();
  i.src = url;
  d.append(i);
  d.onclick = function () { d.remove(); };
  document.body.append(d);
  d.showModal();
}
function cfFollowRedirect() {
  document.querySelectorAll('.cf-redirect a').forEach(function (a) { a.parentNode.remove(); if (a.target) window.open(a.href); else location.href = a.href; });
}
// Dynamic DB/web-service selects: the choices of #i_<f>HolderJSON, or of the proxy servlet for what is typed, offered as a list.
function cfSuggest(t) {
  var c = JSON.parse(cfId(t.form, t.id + 'HolderJSON').textContent || '[]'), l = cfId(null, t.id + '_list');
  if (!l) { l = document.createElement('datalist'); l.id = t.id + '_list'; t.after(l); t.setAttribute('list', l.id); }
  var fill = function (a) { l.innerHTML = ''; a.forEach(function (o) { l.append(new Option(o.label || o.name, o.id || o.name)); }); };
  if (!c.type) return fill(c);
  cfAjax('GET', '/plugins/servlet/confiform/proxy?fieldValue=' + encodeURIComponent(t.value) + ['type', 'fieldName', 'configId', 'q', 'mapping', 'sortByLabel'].map(function (k) { return '&' + k + '=' + encodeURIComponent(c[k]); }).join(''),
      null, function (x) { fill(JSON.parse(x).result); });
}
// Sets up what a page (or a part put into it) holds: field rules, multi-row add buttons, drawings, auto-enrolment.
function cfInit(root) {
  root.querySelectorAll('form[data-cf-rules]').forEach(function (f) {
    f.addEventListener('change', function (e) {
      f.getAttribute('data-cf-rules').split('|').some(function (r) { r = r.split(' '); return r[1] && e.target.matches(r[1]) && !cfRules(f, r[0]); });
    });
    cfRules(f, '');
  });
  root.querySelectorAll('input[data-type=smartmultirow]').forEach(function (h) {
    var b = document.createElement('button');
    b.type = 'button';
    b.className = 'aui-button cf-mr-add';
    b.textContent = '+';
    b.onclick = function () { h.cfAdd = 1; h.onchange(); };
    h.nextElementSibling.after(b);
  });
  if (window.fabric) root.querySelectorAll('.clear-canvas-btn').forEach(function (b) {
    var h = cfId(b.form, b.id.slice(0, -4)), c = h.cfCanvas = new fabric.Canvas(h.id + '_canvas', {isDrawingMode: true});
    if (h.value) c.loadFromJSON(h.value, c.renderAll.bind(c));
    c.on('path:created', function () { h.value = JSON.stringify(c); });
    b.onclick = function () { h.value = ''; clearCanvasIfAsked(h); };
  });
  root.querySelectorAll('.cf-autoenroll').forEach(function (d) {
    cfAjax('GET', '/ajax/confiforms/rest/autoenroll.action?f=' + encodeURIComponent(d.getAttribute('data-f')) + '&pageId=' + d.getAttribute('data-page') + location.search.replace('?', '&'), null, function (t) { cfSetHtml(d, t); cfInit(d); });
  });
  root.querySelectorAll('form[data-cf-autosubmit]').forEach(function (f) { f.submit(); });
}
document.addEventListener('DOMContentLoaded', function () { cfInit(document); });
document.addEventListener('input', function (e) {
  var t = e.target, h = /_Label$/.test(t.id) && cfId(t.form, t.id.slice(0, -6) + '_Value');
  if (h) h.value = t.value;
  if (/cf_(db|ws)?dynamicselect/.test(t.className)) cfSuggest(t);
});
document.addEventListener('click', function (e) {
  var a = e.target.closest('a[id^="del_attachment_"]'), f = a && a.closest('form'), q;
  if (!a) return;
  q = 'fieldName=' + a.id.slice(15, -4) + '&attachmentId=' + a.getAttribute('data-rel') + '&attachmentVersion=' + a.getAttribute('data-version');
  ['entryId', 'storagePageId', 'registrationFormName', 'pageId'].forEach(function (k) { if (f && f.elements[k]) q += '&' + k + '=' + encodeURIComponent(f.elements[k].value); });
  cfAjax('POST', '/ajax/confiforms/deleteattachment.action', q, function (t) { if (/"DELETED"/.test(t)) a.parentNode.remove(); else showConfiFormsMessage(t, true); });
});
