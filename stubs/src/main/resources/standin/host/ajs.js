// Stand-in for the Confluence host's page library AJS: the two members the plug-in's HTML calls.
var AJS = {
  toInit: function (f) { if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', f); else f(); },
  $: function (s) { return document.querySelectorAll(s); }
};
