// Shared helpers of the LorlaNia report and comparison pages: plain ES modules, no build step.

export function post(message) {
  if (window.lorlaniaHost) {
    window.lorlaniaHost.postMessage(message);
  }
}

export function el(tag, attributes = {}, ...children) {
  const node = document.createElement(tag);
  for (const [name, value] of Object.entries(attributes)) {
    if (name.startsWith('on')) {
      node.addEventListener(name.slice(2), value);
    } else {
      node.setAttribute(name, value);
    }
  }
  for (const child of children.flat()) {
    node.append(child instanceof Node ? child : document.createTextNode(child == null ? '' : String(child)));
  }
  return node;
}

export function functionsOf(bundle) {
  const data = bundle && bundle.cryptoFunctions && bundle.cryptoFunctions.data;
  return (data && Array.isArray(data.functions)) ? data.functions : [];
}

export function fileOf(fn) {
  return fn.file || fn.filePath || fn.path || '';
}

export function operationOf(fn) {
  return fn.unifiedOperation || fn.operation || fn.apiName || '';
}

export function statusLabel(fn) {
  if (fn.displayLabel || fn.label) {
    return fn.displayLabel || fn.label;
  }
  return String(fn.status || '').toLowerCase().split('_').filter(Boolean)
    .map((word) => word[0].toUpperCase() + word.slice(1)).join(' ');
}

// The project root lies four folders above a scan folder (<root>/reports/lorlania/scans/scan-...).
export function projectRoot(bundle) {
  const directory = String((bundle && bundle.reportDirectory) || '').replace(/[\\/]+$/, '');
  const parts = directory.split(/[\\/]/);
  return parts.length > 4 ? parts.slice(0, -4).join(directory.includes('\\') ? '\\' : '/') : '';
}

export function shortFile(file, root) {
  return root && file.startsWith(root) ? file.slice(root.length).replace(/^[\\/]/, '') : file;
}

// A row that opens its source when clicked or activated with Enter.
export function sourceRow(fn, root, cells) {
  const open = () => post({ type: 'openSource', file: fileOf(fn), line: Number(fn.line) || 1 });
  const row = el('tr', { class: 'function-row', tabindex: '0', 'data-file': fileOf(fn), 'data-line': String(fn.line || 1),
    onclick: open, onkeydown: (event) => { if (event.key === 'Enter') open(); } },
  el('td', { class: 'location', title: fileOf(fn) }, shortFile(fileOf(fn), root) + ':' + (fn.line || 1)),
  cells.map((cell) => el('td', {}, cell)));
  return row;
}

export function table(headings, rows, empty) {
  if (rows.length === 0) {
    return el('p', { class: 'empty' }, empty);
  }
  return el('table', {}, el('thead', {}, el('tr', {}, headings.map((heading) => el('th', {}, heading)))), el('tbody', {}, rows));
}
