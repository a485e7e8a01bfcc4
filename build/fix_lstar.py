"""Puts android:lStar back into the ColorStateListItem styleable of every generated R.java.
aapt (API 29) cannot link android:lStar, so build/fixres.py drops it from the AARs' res; but
androidx.core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar at
run time (NoSuchFieldError otherwise: TabLayout, MaterialCardView, any color selector with alpha).
The framework id (android.R.attr.lStar, API 31+) goes into the int[] in ascending order and the
index fields are renumbered. Run by build/aars.sh."""
import os
import re
import sys

LSTAR = 0x01010647

for root, _, files in os.walk(sys.argv[1]):
    for fn in files:
        if fn != 'R.java':
            continue
        p = os.path.join(root, fn)
        src = open(p, encoding='utf-8').read()
        m = re.search(r'public static (final )?int\[\] ColorStateListItem = \{([^}]*)\};', src)
        if not m or 'ColorStateListItem_android_lStar' in src:
            continue
        ids = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', m.group(2))]
        fields = dict((n, int(v)) for n, v in re.findall(r'int ColorStateListItem_(\w+)\s*=\s*(\d+);', src))
        by_index = {v: n for n, v in fields.items()}
        order = sorted([(i, by_index.get(k)) for k, i in enumerate(ids)] + [(LSTAR, 'android_lStar')])
        arr = ', '.join('0x%08x' % i for i, _ in order)
        src = src[:m.start()] + 'public static %sint[] ColorStateListItem = { %s };' % (m.group(1) or '', arr) + src[m.end():]
        final = 'final ' if re.search(r'public static final int ColorStateListItem_', src) else ''
        for k, (i, n) in enumerate(order):
            if n == 'android_lStar':
                continue
            src = re.sub(r'int ColorStateListItem_%s\s*=\s*\d+;' % n, 'int ColorStateListItem_%s = %d;' % (n, k), src)
        k = [n for _, n in order].index('android_lStar')
        src = src.replace('public static %sint[] ColorStateListItem = {' % (m.group(1) or ''),
                          'public static %sint ColorStateListItem_android_lStar = %d;\n        public static %sint[] ColorStateListItem = {'
                          % (final, k, m.group(1) or ''), 1)
        open(p, 'w', encoding='utf-8').write(src)
        print('patched', p)
