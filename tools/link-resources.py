#!/usr/bin/env python3
"""Resource step of the Maven build (phase initialize, after the AARs are copied to target/aar).

Extracts every unpacked AAR's classes.jar into target/classes for the class paths, copies the libraries'
res/ folders under target/ with the fixes aapt 1 needs, links them with src/main/res through
Debian's aapt against Debian's framework-res.apk, keeps the R classes of the library packages
(the app's own R.java is committed) and tells Robolectric where the linked resources are.
Usage: link-resources.py <project dir> <build dir>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "net.renvezo.galaxyservicepanel"

project, build = sys.argv[1], sys.argv[2]
aars = os.path.join(build, "aar")
work = os.path.join(build, "aapt")
shutil.rmtree(work, ignore_errors=True)
os.makedirs(work)


def extract_classes():
    """Unpacks the copied AARs and puts each classes.jar on the class paths through target/classes."""
    classes = os.path.join(build, "classes")
    for aar in sorted(os.listdir(aars)):
        if not aar.endswith(".aar"):
            continue
        name = aar[:-len(".aar")]
        shutil.rmtree(os.path.join(aars, name), ignore_errors=True)
        with zipfile.ZipFile(os.path.join(aars, aar)) as archive:
            archive.extractall(os.path.join(aars, name))
        jar = os.path.join(aars, name, "classes.jar")
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as source:
                source.extractall(classes, [entry for entry in source.namelist()
                                            if entry.endswith(".class") and not entry.startswith("META-INF/")])


def expand_macros(text, macros):
    def value(name, depth=0):
        found = macros[name]
        match = re.fullmatch(r"@macro/([\w.]+)", found.strip())
        return value(match.group(1), depth + 1) if match and depth < 20 else found
    return re.sub(r"@macro/([\w.]+)", lambda m: value(m.group(1)), text)


def copy_library(name, res):
    """Copies one library's res/ without API 31+ folders, which API 29's framework cannot link."""
    target = os.path.join(work, "res", name)
    macros = {}
    values = os.path.join(res, "values", "values.xml")
    if os.path.isfile(values):
        text = open(values, encoding="utf-8").read()
        for match in re.finditer(r'<macro name="([\w.]+)">(.*?)</macro>', text, re.S):
            macros[match.group(1)] = match.group(2)
    for folder in sorted(os.listdir(res)):
        level = re.search(r"-v(\d+)(-|$)", folder)
        if level and int(level.group(1)) >= 31:
            continue
        for file in os.listdir(os.path.join(res, folder)):
            source = os.path.join(res, folder, file)
            destination = os.path.join(target, folder, file)
            os.makedirs(os.path.dirname(destination), exist_ok=True)
            if not file.endswith(".xml"):
                shutil.copyfile(source, destination)
                continue
            text = open(source, encoding="utf-8").read()
            text = re.sub(r'\s*<macro name="[\w.]+">.*?</macro>', "", text, flags=re.S)
            if macros:
                text = expand_macros(text, macros)
            if folder.startswith("layout"):
                text = text.replace('"@id/', '"@+id/')
            text = re.sub(r'<dimen name="([\w.]+)">([\d.]+%)</dimen>',
                          r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
            text = re.sub(r'<id name="([\w.]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            # API 29's framework has no android:lStar (API 31).
            text = re.sub(r'\s*<attr name="android:lStar"/>', "", text)
            text = re.sub(r'<attr format="[\w|]+" name="(android:\w+)"/>', r'<attr name="\1"/>', text)
            open(destination, "w", encoding="utf-8").write(text)
    return target


def main():
    extract_classes()
    folders, packages = [], []
    for name in sorted(os.listdir(aars)):
        if name.endswith(".aar"):
            continue
        res = os.path.join(aars, name, "res")
        manifest = os.path.join(aars, name, "AndroidManifest.xml")
        if not os.path.isdir(res) or not os.listdir(res) or not os.path.isfile(manifest):
            continue
        folders.append(copy_library(name, res))
        packages.append(re.search(r'package="([\w.]+)"', open(manifest, encoding="utf-8").read()).group(1))
    # API 29's framework has no android:localeConfig; the committed manifest keeps it.
    manifest = os.path.join(project, "src", "main", "AndroidManifest.xml")
    linked_manifest = os.path.join(work, "AndroidManifest.xml")
    text = open(manifest, encoding="utf-8").read()
    open(linked_manifest, "w", encoding="utf-8").write(re.sub(r'\s*android:localeConfig="[^"]*"', "", text))
    generated = os.path.join(work, "gen")
    os.makedirs(generated)
    command = ["aapt", "package", "-f", "-m", "-J", generated, "-M", linked_manifest,
               "-S", os.path.join(project, "src", "main", "res")]
    for folder in folders:
        command += ["-S", folder]
    command += ["--auto-add-overlay", "--extra-packages", ":".join(dict.fromkeys(packages)), "-I", FRAMEWORK,
                "-F", os.path.join(work, "resources.ap_")]
    subprocess.run(command, check=True)
    sources = os.path.join(build, "generated-sources", "aapt")
    shutil.rmtree(sources, ignore_errors=True)
    for package in dict.fromkeys(packages):
        path = package.replace(".", "/") + "/R.java"
        os.makedirs(os.path.dirname(os.path.join(sources, path)), exist_ok=True)
        text = open(os.path.join(generated, path), encoding="utf-8").read()
        # The libraries' code reads android:lStar's index, which API 29 lacks: the app attribute
        # lStar that the same styleable holds stands in, so its colours read the same.
        text = re.sub(r"public static final int ColorStateListItem_lStar = (\d+);",
                      r"\g<0>\n        public static final int ColorStateListItem_android_lStar = \1;", text)
        open(os.path.join(sources, path), "w", encoding="utf-8").write(text)
    config = os.path.join(build, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write("android_resource_apk=%s\n" % os.path.join(work, "resources.ap_"))
        out.write("android_merged_manifest=%s\n" % manifest)
        out.write("android_custom_package=%s\n" % APP_PACKAGE)


main()
