#!/usr/bin/env python3
"""Android build steps Maven has no plugin for (see BUILD-NOTES in shared/).

1. Unpacks every AAR that maven-dependency-plugin copied to target/aars: its classes.jar and
   libs/*.jar go straight into target/classes, its res into target/aar-res/<name>.
2. Rewrites library resources that Debian's aapt 1 can't read.
3. Runs aapt: R classes for the app and every library package, and target/resources.ap_.
4. Puts android:lStar back into R.styleable.ColorStateListItem (androidx.core >= 1.7 reads it).
5. Writes the test_config.properties through which Robolectric finds manifest and resources.

Usage: android.py <basedir> <target>
"""
import io, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
LSTAR_ID = 0x01010647

base, target = sys.argv[1], sys.argv[2]
classes = os.path.join(target, "classes")
aar_res = os.path.join(target, "aar-res")
gen = os.path.join(target, "generated-sources", "aapt")
os.makedirs(classes, exist_ok=True)
os.makedirs(os.path.join(target, "tmp"), exist_ok=True)  # java.io.tmpdir of the tests
shutil.rmtree(aar_res, ignore_errors=True)
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)


def unpack_jar(data):
    with zipfile.ZipFile(data) as jar:
        for entry in jar.namelist():
            if entry.endswith("/") or entry.startswith("META-INF/") and entry.endswith((".SF", ".RSA", ".DSA")) \
                    or entry.endswith("module-info.class"):
                continue
            out = os.path.join(classes, entry)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jar.read(entry))


def rewrite(text):
    text = re.sub(r"<id name=", '<item type="id" name=', text)
    # android: attributes inside styleables must not carry a format
    text = re.sub(r'(<attr) format="[^"]*" (name="android:)', r"\1 \2", text)
    text = re.sub(r'(<attr name="android:[^"]*") format="[^"]*"', r"\1", text)
    text = text.replace('<attr name="android:lStar"/>', "")
    return text


res_dirs, packages = [], []
aars = os.path.join(target, "aars")
for name in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
    with zipfile.ZipFile(os.path.join(aars, name)) as aar:
        names = aar.namelist()
        for entry in names:
            if entry == "classes.jar" or entry.startswith("libs/") and entry.endswith(".jar"):
                unpack_jar(io.BytesIO(aar.read(entry)))
        rtxt = aar.read("R.txt").decode() if "R.txt" in names else ""
        if rtxt.strip():
            manifest = aar.read("AndroidManifest.xml").decode()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        res = [e for e in names if e.startswith("res/") and not e.endswith("/")]
        if res:
            out = os.path.join(aar_res, name[:-4])
            for entry in res:
                path = os.path.join(out, entry[4:])
                os.makedirs(os.path.dirname(path), exist_ok=True)
                data = aar.read(entry)
                if entry.endswith(".xml"):
                    text = rewrite(data.decode("utf-8"))
                    if "/layout" in entry:
                        text = re.sub(r'"@id/', '"@+id/', text)
                    data = text.encode("utf-8")
                with open(path, "wb") as f:
                    f.write(data)
            res_dirs.append(out)

cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
       "-M", os.path.join(base, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK_RES,
       "-S", os.path.join(base, "src/main/res")]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["-A", os.path.join(base, "src/main/assets"), "-J", gen, "-F", os.path.join(target, "resources.ap_")]
if packages:
    cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
subprocess.run(cmd, check=True)


def patch_lstar(path):
    src = open(path, encoding="utf-8").read()
    m = re.search(r"(public static final int\[\] ColorStateListItem = \{)([^}]*)(\};)", src)
    if not m or "ColorStateListItem_android_lStar" in src:
        return
    ids = [int(x, 16) for x in re.findall(r"0x[0-9a-fA-F]+", m.group(2))]
    pos = sum(1 for i in ids if i < LSTAR_ID)
    ids.insert(pos, LSTAR_ID)
    src = src[:m.start()] + m.group(1) + ", ".join("0x%08x" % i for i in ids) + m.group(3) + src[m.end():]

    def shift(f):
        idx = int(f.group(2))
        return "%s%d;" % (f.group(1), idx + 1 if idx >= pos else idx)
    src = re.sub(r"(public static (?:final )?int ColorStateListItem_\w+ = )(\d+);", shift, src)
    src = src.replace("public static final int[] ColorStateListItem =",
                      "public static final int ColorStateListItem_android_lStar = %d;\n"
                      "        public static final int[] ColorStateListItem =" % pos, 1)
    open(path, "w", encoding="utf-8").write(src)


for root, _, files in os.walk(gen):
    if "R.java" in files:
        patch_lstar(os.path.join(root, "R.java"))

tools = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(tools, exist_ok=True)
with open(os.path.join(tools, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\n" % os.path.join(base, "src/main/AndroidManifest.xml"))
    f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
