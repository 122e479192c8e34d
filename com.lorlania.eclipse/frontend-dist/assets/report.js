// The LorlaNia report page: reads window.__LORLANIA_IDE_REPORT__ and talks to the Eclipse view
// only through window.lorlaniaHost.postMessage.
import { el, fileOf, functionsOf, operationOf, post, projectRoot, shortFile, sourceRow, statusLabel, table } from './common.js';

const state = window.__LORLANIA_IDE_REPORT__ || {};
const bundle = state.bundle || {};
const functions = functionsOf(bundle);
const groupsData = bundle.operationGroups && bundle.operationGroups.data;
const groups = (groupsData && Array.isArray(groupsData.groups)) ? groupsData.groups : [];
const assessmentData = (bundle.assessment && bundle.assessment.data) || {};
const assessments = Array.isArray(assessmentData.assessments) ? assessmentData.assessments : [];
const root = projectRoot(bundle);
const tabs = ['Crypto Functions', 'Operation Groups', 'Assessment'];
let activeTab = tabs.includes(state.initialTab) ? state.initialTab : tabs[0];
let editorLocation = { file: '', line: 0 };

function functionsTab() {
  return table(['Location', 'Operation', 'Level', 'Status', 'Confidence'], functions.map((fn) => {
    const row = sourceRow(fn, root, [operationOf(fn), fn.level || '', statusLabel(fn), fn.confidence || '']);
    row.classList.add('level-' + String(fn.level || 'unknown').toLowerCase());
    const copyContext = () => post({
      type: 'reportCopyContext',
      summary: shortFile(fileOf(fn), root) + ':' + (fn.line || 1) + ' ' + operationOf(fn) + ' - ' + statusLabel(fn),
      details: Object.entries(fn).map(([key, value]) => key + ': ' + (typeof value === 'object' ? JSON.stringify(value) : value)).join('\n'),
    });
    // The view's menu opens before a contextmenu message reaches it, so the row under the pointer
    // sends its context as soon as the pointer enters it.
    row.addEventListener('mouseenter', copyContext);
    row.addEventListener('contextmenu', copyContext);
    return row;
  }), 'No crypto functions were found in this scan.');
}

function groupsTab() {
  return table(['Operation', 'Functions', 'Findings'], groups.map((group) => el('tr', {},
    el('td', {}, group.operation || group.unifiedOperation || group.name || ''),
    el('td', {}, String(group.functionCount != null ? group.functionCount : (group.findingIds || []).length)),
    el('td', {}, (group.findingIds || []).join(', ')))), 'No operation groups.');
}

function assessmentTab() {
  return table(['Finding', 'Algorithm', 'Status', 'Level', 'Confidence', 'Rationale'], assessments.map((item) => el('tr', {},
    el('td', {}, item.findingId || ''), el('td', {}, item.algorithm || ''), el('td', {}, statusLabel(item)),
    el('td', {}, item.level || ''), el('td', {}, item.confidence || ''), el('td', {}, item.rationale || ''))),
  'No assessment entries.');
}

function csv() {
  const quote = (value) => '"' + String(value == null ? '' : value).replace(/"/g, '""') + '"';
  const header = ['file', 'line', 'operation', 'level', 'status', 'confidence', 'ruleId', 'findingId'];
  const rows = functions.map((fn) => [fileOf(fn), fn.line, operationOf(fn), fn.level, fn.status, fn.confidence, fn.ruleId, fn.findingId]);
  return [header, ...rows].map((row) => row.map(quote).join(',')).join('\n') + '\n';
}

function markEditorLocation() {
  for (const row of document.querySelectorAll('tr.function-row')) {
    const sameFile = editorLocation.file !== '' && row.dataset.file === editorLocation.file;
    row.classList.toggle('active-file', sameFile);
    row.classList.toggle('active-line', sameFile && Number(row.dataset.line) === editorLocation.line);
  }
}

function render() {
  const body = activeTab === tabs[1] ? groupsTab() : activeTab === tabs[2] ? assessmentTab() : functionsTab();
  document.getElementById('root').replaceChildren(
    el('header', {},
      el('h1', {}, 'Crypto Code Scan'),
      el('span', { class: 'scan-id' }, bundle.scanId || ''),
      el('span', { class: 'counts' }, functions.length + ' functions, ' + groups.length + ' groups'),
      el('button', { id: 'export-csv', onclick: () => post({ type: 'saveExport', filename: (bundle.scanId || 'lorlania') + '-crypto-functions.csv', contents: csv() }) }, 'Export CSV')),
    el('nav', {}, tabs.map((tab) => el('button', { class: tab === activeTab ? 'tab active' : 'tab', onclick: () => { activeTab = tab; render(); } }, tab))),
    el('main', {}, body));
  markEditorLocation();
}

window.addEventListener('message', (event) => {
  const data = event.data || {};
  if (data.type === 'activeEditorLocationChanged') {
    editorLocation = { file: String(data.file || ''), line: Number(data.line) || 0 };
    markEditorLocation();
  }
});

render();
post({ type: 'reportReady' });
