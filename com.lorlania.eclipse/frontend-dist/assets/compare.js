// The LorlaNia comparison page: reads window.__LORLANIA_IDE_COMPARISON__ and shows what was added,
// removed and kept between the baseline and the current scan (a finding is matched by rule, file
// and line).
import { el, fileOf, functionsOf, operationOf, projectRoot, sourceRow, statusLabel, table } from './common.js';

const comparison = (window.__LORLANIA_IDE_COMPARISON__ || {}).comparison || {};
const baseline = comparison.baseline || {};
const current = comparison.current || {};
const key = (fn) => [fn.ruleId || '', fileOf(fn), fn.line || 1].join('|');
const baselineKeys = new Set(functionsOf(baseline).map(key));
const currentKeys = new Set(functionsOf(current).map(key));
const added = functionsOf(current).filter((fn) => !baselineKeys.has(key(fn)));
const removed = functionsOf(baseline).filter((fn) => !currentKeys.has(key(fn)));
const kept = functionsOf(current).filter((fn) => baselineKeys.has(key(fn)));

function section(id, title, functions, root) {
  return el('section', { id },
    el('h2', {}, title + ' (' + functions.length + ')'),
    table(['Location', 'Operation', 'Level', 'Status'],
      functions.map((fn) => sourceRow(fn, root, [operationOf(fn), fn.level || '', statusLabel(fn)])), 'None.'));
}

document.getElementById('root').replaceChildren(
  el('header', {}, el('h1', {}, 'Crypto Report Compare')),
  el('p', { class: 'scans' },
    el('span', { id: 'baseline' }, 'Baseline ' + (baseline.scanId || '') + ': ' + functionsOf(baseline).length + ' functions'),
    el('span', { id: 'current' }, 'Current ' + (current.scanId || '') + ': ' + functionsOf(current).length + ' functions')),
  section('added', 'Added', added, projectRoot(current)),
  section('removed', 'Removed', removed, projectRoot(baseline)),
  section('unchanged', 'Still present', kept, projectRoot(current)));
