"""Rewrites a copied AAR res folder into what Debian's aapt (API 29) reads: drops android:lStar
lines, writes @id/ in layouts as @+id/ (forward references), writes <id name=.../> as <item type="id" .../>, drops formats given to android: attrs, and keeps each attr once per declare-styleable."""
import os, re, sys

for root, _, files in os.walk(sys.argv[1]):
    for name in files:
        if not name.endswith(".xml"):
            continue
        path = os.path.join(root, name)
        text = open(path, encoding="utf-8").read()
        new = "\n".join(l for l in text.split("\n") if "android:lStar" not in l)
        new = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', new)

        new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
        if os.path.basename(root).startswith("layout"):
            new = new.replace('"@id/', '"@+id/')

        def dedupe(m):
            seen, out = set(), []
            for line in m.group(0).split("\n"):
                a = re.match(r'\s*<attr [^>]*name="([^"]+)"[^>]*/>\s*$', line)
                if a and a.group(1) in seen:
                    continue
                if a:
                    seen.add(a.group(1))
                out.append(line)
            return "\n".join(out)

        new = re.sub(r"<declare-styleable.*?</declare-styleable>", dedupe, new, flags=re.S)
        if new != text:
            open(path, "w", encoding="utf-8").write(new)
