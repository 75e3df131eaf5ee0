// Runs each calculator page's own script on the values put in its fields and checks what it shows;
// each case is also run with its first field emptied, which must give the empty-field message.
const fs = require('fs');
const vm = require('vm');

const cases = [
    ['regular.html', {a: 6, op: '/', b: 4}, '= 1.5'],
    ['regular.html', {a: 1, op: '/', b: 0}, 'Cannot divide by zero.'],
    ['ExposureCalculator.html', {iso: 100, aperture: 8, shutter: 0.008, iso2: 400, aperture2: 8}, 'EV 13.0<br>New shutter speed: 1/500 s'],
    ['hyperfocal.html', {focal: 50, aperture: 8, coc: 0.03}, '10.47 m<br>Sharp from 5.23 m'],
    ['DoFCalculator.html', {focal: 50, aperture: 8, coc: 0.03, distance: 5}, '3.39 m<br>Far limit: 9.53 m<br>Depth of field: 6.14 m'],
    ['DoFCalculator.html', {focal: 50, aperture: 8, coc: 0.03, distance: 20}, 'Far limit: infinity'],
    ['flashrange.html', {guide: 36, aperture: 4, iso: 400}, 'Flash range: 18.0 m'],
    ['afov.html', {focal: 50, width: 36, height: 24}, '39.6&deg;<br>Vertical: 27.0&deg;<br>Diagonal: 46.8&deg;'],
    ['arc.html', {width: 1920, height: 1080, width2: 1280}, '16:9 (1.78:1)<br>New height: 720'],
    ['psc.html', {width: 6000, height: 4000, dpi: 300}, '20.0 x 13.3 in<br>50.8 x 33.9 cm'],
    ['astroCalc.html', {focal: 24, crop: 1.5}, '13.9 s'],
    ['codb.html', {costs: 12000, salary: 36000, jobs: 60}, 'Charge per job: 800.00'],
];

function run(page, fields) {
    const html = fs.readFileSync('src/main/assets/' + page, 'utf8');
    const elements = {result: {}};
    for (const id in fields) {
        if (!html.includes('id="' + id + '"')) throw new Error(page + ' has no field ' + id);
        elements[id] = {value: String(fields[id])};
    }
    const context = {document: {getElementById: id => elements[id]}};
    vm.runInNewContext(html.match(/<script>([\s\S]*)<\/script>/)[1], context);
    context.calc();
    return elements.result.innerHTML;
}

let failed = 0;
for (const [page, fields, expected] of cases) {
    const empty = Object.assign({}, fields, {[Object.keys(fields)[0]]: ''});
    for (const [values, want] of [[fields, expected], [empty, 'Please fill in every field.']]) {
        const shown = run(page, values);
        if (!shown.includes(want)) {
            console.log(page + ' ' + JSON.stringify(values) + ' shows "' + shown + '", expected "' + want + '"');
            failed++;
        }
    }
}
console.log(cases.length + ' calculator page cases, ' + failed + ' failed');
process.exit(failed ? 1 : 0);
