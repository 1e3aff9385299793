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
// The calls to the plug-in's actions that the hooks below share.
var cfAct = '/ajax/confiforms/';
function cfQs(o) {
  return Object.keys(o).map(function (k) { return encodeURIComponent(k) + '=' + encodeURIComponent(o[k] == null ? '' : o[k]); }).join('&');
}
// Posts to an action of the plug-in: o is FormData, a query string or an object of parameters.
function cfPost(name, o, done) {
  cfAjax('POST', cfAct + name + '.action', typeof o === 'string' || o instanceof FormData ? o : cfQs(o), done);
}
// Registration form and its fields: field rules, the functions the field types' HTML calls, and markup only a script uses.
function cfId(f, id) { return (f || document).querySelector('[id="' + id + '"]'); }
function cfShow(e, on) { if (e) e.style.display = on ? '' : 'none'; }
function cfRules(f, fld) {
  var d = new FormData(f);
  d.append('fld', fld);
  cfPost('applyrules', d, function (t) {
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
  cfAjax('GET', cfAct + 'rendermultirow.action?' + cfQs({pageId: pageId, formName: formName, fields: fields, fieldName: field, type: renderType, addOnTop: addOnTop})
      + (add ? '' : '&' + cfQs({refresh: true, entryIds: el.value})), null, function (t) {
    cfSetHtml(s, t);
    if (!add) b.innerHTML = '';
    for (var first = b.firstChild; s.firstChild;) b.insertBefore(s.firstChild, addOnTop ? first : null);
  });
}
function cfLookup(el, url, box, key) {
  cfAjax('GET', '/plugins/servlet/confiform/' + url + '?' + cfQs({appLink: el.getAttribute('appLink'), key: key}), null, function (t) { cfSetHtml(box, key ? t : ''); });
}
function lookupJiraIssueDetails(el, name) {
  cfLookup(el, 'jira', cfId(el.form, 'i_' + name + '_jira_info'), cfId(el.form, 'i_' + name + '_Value').value = el.value.split(' ')[0]);
}
function lookupInsightObjectDetails(el, name) { cfLookup(el, 'insight', cfId(el.form, 'i_' + name + '_insight_info'), el.value); }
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
// Dynamic DB/web-service selects: the choices of #i_<f>HolderJSON, or of the proxy servlet for what is typed, offered as a list of labels;
// a chosen label puts its id in the hidden #i_<f>_id.
function cfSuggest(t) {
  var c = JSON.parse(cfId(t.form, t.id + 'HolderJSON').textContent || '[]'), l = cfId(null, t.id + '_list'), h = cfId(t.form, t.id + '_id'), p;
  if (!l) { l = document.createElement('datalist'); l.id = t.id + '_list'; t.after(l); t.setAttribute('list', l.id); }
  p = [].find.call(l.options, function (o) { return o.value == t.value; });
  if (h) h.value = p ? p.dataset.id : '';
  var fill = function (a) { l.innerHTML = ''; a.forEach(function (o) { l.appendChild(new Option(o.label || o.name)).dataset.id = o.id || o.name; }); };
  if (!c.type) return fill(c);
  cfAjax('GET', '/plugins/servlet/confiform/proxy?' + cfQs({fieldValue: t.value, type: c.type, fieldName: c.fieldName, configId: c.configId, q: c.q, mapping: c.mapping, sortByLabel: c.sortByLabel}),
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
    cfAjax('GET', cfAct + 'rest/autoenroll.action?' + cfQs({f: d.getAttribute('data-f'), pageId: d.getAttribute('data-page')}) + location.search.replace('?', '&'), null, function (t) { cfSetHtml(d, t); cfInit(d); });
  });
  root.querySelectorAll('form[data-cf-autosubmit]').forEach(function (f) {
    cfPost('save', new FormData(f), function (t) { f.replaceWith.apply(f, new DOMParser().parseFromString(t, 'text/html').querySelectorAll('.aui-message')); });
  });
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
  q = {fieldName: a.id.slice(15, -4), attachmentId: a.getAttribute('data-rel'), attachmentVersion: a.getAttribute('data-version')};
  ['entryId', 'storagePageId', 'registrationFormName', 'pageId'].forEach(function (k) { if (f && f.elements[k]) q[k] = f.elements[k].value; });
  cfPost('deleteattachment', q, function (t) { if (/"DELETED"/.test(t)) a.parentNode.remove(); else showConfiFormsMessage(t, true); });
});
// Views: per-entry controls, edit in place, calendar, matrix, filter
// Puts fetched HTML in place of an element (a table row too), running its scripts; returns the new elements.
function cfReplace(el, html) {
  var p = document.createElement(el.parentNode.tagName), n;
  cfSetHtml(p, html);
  n = [].slice.call(p.children);
  [].slice.call(p.childNodes).forEach(function (c) { el.parentNode.insertBefore(c, el); });
  el.remove();
  return n;
}
// The ids an entry's control sends: from its view's container and its row.
function cfEntry(el) {
  var r = el.closest('[id^="row_"],[confi-data-id]'), d = (el.closest('[data-form]') || {}).dataset;
  return r && d ? {pageId: d.page, storagePageId: d.storage, registrationFormName: d.form, entryId: r.getAttribute('confi-data-id') || r.id.substring(4)} : {};
}
function showQuickEdit(pageId, storagePageId, formName, entryId, fieldName, el, filter) {
  var o = cfQs({pageId: pageId, storagePageId: storagePageId, registrationFormName: formName, entryId: entryId, fieldName: fieldName, filter: filter});
  if (!el.querySelector('form')) cfPost('quickedit', o + '&mode=edit', function (t) {
    var j = JSON.parse(t), f;
    cfSetHtml(el, j.html + (j.js ? '<script>' + j.js + '</script>' : ''));
    if (f = el.querySelector('form')) f.addEventListener('submit', function () {
      cfPost('save', new FormData(f), function () {
        cfPost('quickedit', o + '&mode=view', function (t) { cfSetHtml(el, JSON.parse(t).html); });
      });
    });
  });
}
function showQuickEditWithCheck(pageId, storagePageId, formName, entryId, fieldName, el, filter) {
  var e = window.event;
  if (!(e && e.target.closest('a'))) showQuickEdit(pageId, storagePageId, formName, entryId, fieldName, el, filter);
}
// A comments field shown again from the reply (its comments only); the field's comment box and toggler are kept.
function cfComments(b, h) {
  var f = b.closest('.aui,.comments_list').parentNode, p = f.querySelector('.comments_list ~ .aui'), n = cfReplace(f, h);
  if (p && n[0]) n[0].append(p);
}
function toggleInlineCommentBox(btn) {
  btn.previousElementSibling.style.display = '';
  btn.style.display = 'none';
}
// Renders an entry of its view again through inlineedit.action (edit: as a form, posted to save.action, whose reply shows it again); add: a new entry.
function cfRow(row, edit, done, add) {
  var d = row.closest('[data-form]').dataset, o = {pageId: d.page, storagePageId: d.storage, registrationFormName: d.form,
    entryId: add ? '' : cfEntry(row).entryId, hash: d.formHash, bodyHash: d.body, _sourceType: d.source, inlinePresetsEncoded: d.presets};
  // The entry's HTML in place of r; a save form in it is posted to save.action, whose reply is the entry again (a form with the message, if refused).
  var put = function (r, html) {
    var n = cfReplace(r, html);
    n.forEach(function (r) {
      r.querySelectorAll('form').forEach(function (f) {
        if (!/(edit|delete|print)\.action/.test(f.getAttribute('action'))) f.addEventListener('submit', function (e) {
          var fd = new FormData(f), v = r.closest('[data-form]');
          e.preventDefault();
          for (var k in o) if (!fd.has(k)) fd.append(k, o[k] || '');
          fd.set('inlineEdit', 'true');
          cfPost('save', fd, function (h) { add && !/save\.action/.test(h) ? cfView(v, '') : put(r, h); });
        });
      });
    });
    return n;
  };
  cfPost('inlineedit', cfQs(o) + '&edit=' + edit, function (html) {
    var n = put(row, html);
    if (done) done(n[0]);
  });
}
// Renders a view again through inlinetable.action with a filter ("f=v&..." pairs) and the view's own filter, in place of its container v.
function cfView(v, filter, o) {
  var d = v.dataset;
  cfPost('inlinetable', cfQs(Object.assign({formName: d.form, pageId: d.page, storagePageId: d.storage, bodyHash: d.body || d.filter,
    _sourceType: d.source, cfFilter: filter, additionalCondition: d.condition}, o)), function (h) { cfInitViews(cfReplace(v, h)); });
}
function cfMatrix(m) {
  var d = m.dataset, g = m.querySelector('[data-grouping]');
  cfPost('refreshmatrix', {pageId: d.page, storagePageId: d.storage, formName: d.form, bodyHash: d.body, groupingFieldName: g.dataset.grouping,
    options: JSON.stringify([].map.call(m.querySelectorAll('.cf-on'), function (t) { return t.dataset.tag; }))}, function (h) { cfSetHtml(g.nextElementSibling, h); });
}
document.addEventListener('click', function (e) {
  var b = e.target.closest('button,.cf_remove_comment,.cf-matrix-tag,.cf_matrix_all,.cf_matrix_reset,tr[data-date]'), c, x, o, n, v, on;
  if (!b) return;
  c = b.classList; x = cfEntry(b); n = b.getAttribute('name') || b.getAttribute('data-name'); v = b.closest('[data-form]');
  o = cfQs(Object.assign({fieldName: n}, x));
  if (c.contains('confiforms-quick-vote') || c.contains('confiforms-cancel-vote')) {
    cfPost('quickvote', o + '&voteOrRemove=' + c.contains('confiforms-quick-vote'), function (h) { cfSetHtml(b.parentNode, h); });
  } else if (c.contains('confiforms-quick-enroll')) {
    cfPost('quickenroll', o, function (h) { cfSetHtml(b.parentNode, h); });
  } else if (c.contains('confiforms-action-button')) {
    cfPost('quickaction', o + '&actionValues=' + encodeURIComponent(b.getAttribute('data-action-values')), function (h) {
      cfRow(b.closest('[id^="row_"],[confi-data-id]'), false, function (r) {
        var t = r && r.querySelector('[name="' + n + '"]'), s = document.createElement('span');
        if (t && h.trim()) { t.after(s); cfSetHtml(s, h); }
      });
    });
  } else if (c.contains('confiforms-quick-comment')) {
    x = b.parentNode.querySelector('textarea');
    cfPost('quickcommentadd', o + '&fieldValue=' + encodeURIComponent(x.value), function (h) { x.value = ''; cfComments(b, h); });
  } else if (c.contains('cf_remove_comment')) {
    cfPost('quickcommentremove', o + '&commentHash=' + b.getAttribute('data-hash'), function (h) { cfComments(b, h); });
  } else if (c.contains('cf-inline-add') && v.dataset.source != 'table') {
    x = v.dataset;
    location.href = cfAct + 'edit.action?' + cfQs({pageId: x.page, storagePageId: x.storage, registrationFormName: x.form});
  } else if (c.contains('cf-inline-add')) {
    x = v.querySelector('[id^="row_"]');
    if (x) x = x.parentNode; else {
      x = v.querySelector('[id^="i_confiform_registration_panel"]');
      x.style.display = '';
      x.innerHTML = '<table class="aui confluenceTable"><tbody></tbody></table>';
      x = x.querySelector('tbody');
    }
    cfRow(x.appendChild(document.createElement('tr')), true, null, 1);
  } else if (b.dataset.date && v) {
    x = v.dataset;
    o = v.querySelector('.cf-day') || v.appendChild(document.createElement('div'));
    o.className = 'cf-day';
    cfPost('rendercalendaritem', {pageId: x.page, storagePageId: x.storage, registrationFormName: x.form, formNameHash: x.formHash, onDate: b.dataset.date,
      calendarBodyHash: x.body}, function (h) { cfSetHtml(o, h); });
  } else if (v && v.classList.contains('confiforms-matrix')) {
    e.preventDefault();
    (c.contains('cf-matrix-tag') ? [b] : v.querySelectorAll('.cf-matrix-tag')).forEach(function (t) {
      on = c.contains('cf-matrix-tag') ? !t.classList.contains('cf-on') : c.contains('cf_matrix_all');
      t.classList.toggle('cf-on', on);
      t.style.fontWeight = on ? 'bold' : '';
    });
    cfMatrix(v);
  }
});
document.addEventListener('submit', function (e) {
  var f = e.target, d = f.dataset, b = d.body || d.filter, v, q = [];
  if (f.classList.contains('confiforms-filter') && b && (v = document.querySelector(':not(form)[data-body="' + b + '"],:not(form)[data-filter="' + b + '"]'))) {
    e.preventDefault();
    new FormData(f).forEach(function (x, k) { q.push(encodeURIComponent(/^cf_search_/.test(k) ? '_fts_' : k) + '=' + encodeURIComponent(x)); });
    cfView(v, q.join('&'), {pageId: f.elements.pageId.value, filterId: f.elements.cf_filterId ? f.elements.cf_filterId.value : '',
      useWildcards: d.wildcards, useORConditions: d.or, columnsToUseInFreeSearch: d.columns, _sourceType: d.source});
  } else if (f.closest('[data-inline]') && /edit\.action/.test(f.getAttribute('action')) && !f.elements.copiedFromId && f.closest('tr[id^="row_"]')) { // other views open the edit page
    e.preventDefault();
    cfRow(f.closest('tr'), true);
  } else if (f.classList.contains('confiforms-standalone')) {
    e.preventDefault();
    cfPost('save', new FormData(f), function (h) {
      v = /"id":"([^"]+)"/.exec(h);
      if (v) cfEditPanel(f, f.elements.pageId.value, f.elements.registrationFormName.value, v[1], d.fields, false, /cf-(\w+)/.exec(f.className)[1]);
    });
  }
});
// An edit panel for fields of an entry (entryId blank: a new one) in place of el, saved through save.action.
function cfEditPanel(el, pageId, formName, entryId, fields, editMode, type) {
  cfPost('renderedit', {pageId: pageId, formName: formName, entryId: entryId, fields: fields, editMode: editMode, type: type}, function (h) { cfReplace(el, h); });
}
// Inline-add buttons of the views, and an entry a link asks for (?cf_id=...&cf_mode=...) opened in its view.
function cfInitViews(els) {
  els.forEach(function (v) {
    var d = v.dataset, b, i;
    if (d.add) {
      b = v.appendChild(document.createElement('button'));
      b.type = 'button'; b.className = 'aui-button cf-inline-add'; b.textContent = d.add;
    }
    if (d.open) {
      i = v.insertBefore(document.createElement('iframe'), v.firstChild);
      i.style.cssText = 'width:100%;height:400px;border:0';
      i.src = cfAct + 'edit.action?' + cfQs({pageId: d.page, storagePageId: d.storage, registrationFormName: d.form, entryId: d.open, readonly: d.ro, _sourceType: d.source});
    }
  });
}
document.addEventListener('DOMContentLoaded', function () { cfInitViews(document.querySelectorAll('[data-form]')); });
