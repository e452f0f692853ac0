#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs' classes onto the class path, makes their res
readable to Debian's aapt v1 (API 29 framework), links them with src/main/res into R.java and
resources.ap_, gives each library package an R that points at the app's R, and writes the config
through which Robolectric finds the binary resources. Usage: resources.py <target dir>"""
import glob
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1])
APP_PACKAGE = "com.dordatia.strobe"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
NS = {"android": "http://schemas.android.com/apk/res/android",
      "aapt": "http://schemas.android.com/aapt",
      "tools": "http://schemas.android.com/tools",
      "app": "http://schemas.android.com/apk/res-auto"}
for prefix, uri in NS.items():
    ET.register_namespace(prefix, uri)


def unpack_classes(aar, dest):
    """Copies the AAR's classes.jar and libs/*.jar entries into a class folder."""
    with zipfile.ZipFile(aar) as outer:
        for name in outer.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(outer.open(name)) as jar:
                    for entry in jar.namelist():
                        if entry.endswith(".class") and not entry.endswith("module-info.class"):
                            jar.extract(entry, dest)


def fix_values(text):
    """Rewrites the values constructs that aapt v1 does not know."""
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = text.replace('<attr name="android:lStar"/>', "")

    def styleable(m):
        seen, out = set(), []
        for attr in re.findall(r'<attr [^>]*?/>|<attr [^>]*?>.*?</attr>', m.group(2), re.S):
            name = re.search(r'name="([^"]+)"', attr).group(1)
            if name in seen:
                continue
            seen.add(name)
            if name.startswith("android:"):
                attr = re.sub(r'\s*format="[^"]*"', "", attr)
            out.append(attr)
        return m.group(1) + "\n".join(out) + "</declare-styleable>"
    return re.sub(r'(<declare-styleable [^>]*>)(.*?)</declare-styleable>', styleable, text, flags=re.S)


def extract_inline(path, res_dir):
    """Moves each inline <aapt:attr> resource into a file of its own."""
    tree = ET.parse(path)
    base = os.path.splitext(os.path.basename(path))[0]
    count = 0
    for parent in tree.iter():
        for child in list(parent):
            if child.tag != "{%s}attr" % NS["aapt"]:
                continue
            attr = child.get("name").split(":")[1]
            folder = "drawable" if attr == "drawable" else "animator"
            name = "%s__%d" % (base, count)
            count += 1
            os.makedirs(os.path.join(res_dir, folder), exist_ok=True)
            ET.ElementTree(child[0]).write(os.path.join(res_dir, folder, name + ".xml"),
                                           encoding="utf-8", xml_declaration=True)
            parent.set("{%s}%s" % (NS["android"], attr), "@%s/%s" % (folder, name))
            parent.remove(child)
    tree.write(path, encoding="utf-8", xml_declaration=True)


def prepare_res(aar, dest):
    """Unpacks the AAR's res into dest with the aapt v1 fixes. Returns its package or None."""
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        package = None
        if "AndroidManifest.xml" in names:
            package = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
        for name in names:
            if name.startswith("res/") and not name.endswith("/"):
                z.extract(name, dest)
    res = os.path.join(dest, "res")
    if not os.path.isdir(res):
        return package, None
    for folder in os.listdir(res):
        version = re.search(r"-v(\d+)", folder)
        if version and int(version.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, folder))
    paths = glob.glob(os.path.join(res, "*", "*.xml"))
    macros = {}
    for path in paths:
        with open(path, encoding="utf-8") as f:
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()))
    for path in paths:
        with open(path, encoding="utf-8") as f:
            text = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], f.read())
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            text = fix_values(text)
        else:
            text = re.sub(r'"@id/', '"@+id/', text)
        with open(path, "w", encoding="utf-8") as f:
            f.write(text)
        if "aapt:attr" in text:
            extract_inline(path, res)
    return package, res


def library_r(package, inner_classes, out):
    """An R for a library package whose classes extend the app R's, so static fields resolve."""
    body = "".join("    public static final class %s extends %s.R.%s {}\n" % (c, APP_PACKAGE, c)
                   for c in inner_classes)
    path = os.path.join(out, package.replace(".", "/"), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write("package %s;\n\npublic final class R {\n%s}\n" % (package, body))


def main():
    main_aars = sorted(glob.glob(os.path.join(TARGET, "aars/main/*.aar")))
    names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(TARGET, "aars/all/*.aar")))
                 if os.path.basename(a) not in names]
    stamp = os.path.join(TARGET, "aars/unpacked")
    if not os.path.exists(stamp):
        for aar in main_aars:
            unpack_classes(aar, os.path.join(TARGET, "classes"))
        for aar in test_aars:
            unpack_classes(aar, os.path.join(TARGET, "test-classes"))
        open(stamp, "w").close()

    work = os.path.join(TARGET, "aar-res")
    shutil.rmtree(work, ignore_errors=True)
    packages, res_dirs = set(), []
    for aar in main_aars:
        package, res = prepare_res(aar, os.path.join(work, os.path.basename(aar)[:-4]))
        if package:
            packages.add(package)
        if res:
            res_dirs.append(res)

    out = os.path.join(TARGET, "generated-sources/r")
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    apk = os.path.join(TARGET, "resources.ap_")
    manifest = os.path.join(ROOT, "src/main/AndroidManifest.xml")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "--min-sdk-version", "21", "--target-sdk-version", "34", "-M", manifest,
               "-I", FRAMEWORK, "-S", os.path.join(ROOT, "src/main/res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["-J", out, "-F", apk]
    subprocess.run(command, check=True)

    r_path = os.path.join(out, APP_PACKAGE.replace(".", "/"), "R.java")
    with open(r_path) as f:
        r_text = f.read()
    r_text = r_text.replace("public static final class", "public static class")
    lstar = re.search(r"public static final int ColorStateListItem_lStar = (\d+);", r_text)
    if lstar:
        r_text = r_text.replace(lstar.group(0), lstar.group(0) +
                                "\n        public static final int ColorStateListItem_android_lStar = %s;"
                                % lstar.group(1))
    with open(r_path, "w") as f:
        f.write(r_text)
    inner = re.findall(r"public static class (\w+)", r_text)
    for package in sorted(packages - {APP_PACKAGE}):
        library_r(package, inner, out)

    config = os.path.join(TARGET, "test-classes/com/android/tools/test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, apk, APP_PACKAGE))


if __name__ == "__main__":
    main()
