#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to <target>/aars and makes R with Debian's aapt.

Each AAR's classes.jar and libs/*.jar go to <target>/aar-classes, its res/ and assets/ to
<target>/aar-res/<name> (res/ rewritten where Debian's aapt stops on newer syntax); aapt then writes
R.java for the app and every library package (same ids) to <target>/generated-sources/r and the
resource apk to <target>/resources.ap_, with src/main/assets and every AAR's assets beside each other,
as Android's build merges them.
"""
import io, os, re, subprocess, sys, zipfile

target = sys.argv[1]
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
classes = os.path.join(target, "aar-classes")
res_root = os.path.join(target, "aar-res")
gen = os.path.join(target, "generated-sources", "r")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_jar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith(".class") or name.endswith(".kotlin_module"):
                jar.extract(name, classes)


def rewrite(path, rules):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    new = text
    for pattern, repl in rules:
        new = re.sub(pattern, repl, new)
    if new != text:
        with open(path, "w", encoding="utf-8") as f:
            f.write(new)


VALUES = [(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>'),
          (r'<attr format="[^"]*" name="android:', '<attr name="android:')]
LAYOUT = [(r'"@id/', '"@+id/')]

res_dirs, asset_dirs, packages = [], [], []
for dirpath, _, files in sorted(os.walk(os.path.join(target, "aars"))):
    for aar in sorted(f for f in files if f.endswith(".aar")):
        name = aar[:-4]
        dest = os.path.join(res_root, name)
        with zipfile.ZipFile(os.path.join(dirpath, aar)) as z:
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    unpack_jar(z.read(entry))
                elif entry.startswith(("res/", "assets/")) and not entry.endswith("/"):
                    z.extract(entry, dest)
            package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode("utf-8")).group(1)
        if os.path.isdir(os.path.join(dest, "assets")):
            asset_dirs.append(os.path.join(dest, "assets"))
        res = os.path.join(dest, "res")
        if not os.path.isdir(res):
            continue
        for sub in os.listdir(res):
            rules = VALUES if sub.startswith("values") else LAYOUT if sub.startswith("layout") else None
            if rules:
                for f in os.listdir(os.path.join(res, sub)):
                    if f.endswith(".xml"):
                        rewrite(os.path.join(res, sub, f), rules)
        res_dirs.append(res)
        packages.append(package)

os.makedirs(gen, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
       "-M", os.path.join(root, "src/main/AndroidManifest.xml"),
       "-S", os.path.join(root, "src/main/res")]
for res in res_dirs:
    cmd += ["-S", res]
assets = os.path.join(root, "src/main/assets")
for d in ([assets] if os.path.isdir(assets) else []) + asset_dirs:
    cmd += ["-A", d]
cmd += ["-I", FRAMEWORK, "-J", gen, "--extra-packages", ":".join(packages),
        "-F", os.path.join(target, "resources.ap_")]
subprocess.run(cmd, check=True)
