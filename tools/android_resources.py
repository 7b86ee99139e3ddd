#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): Android resources and library classes.

Unpacks the AARs that maven-dependency-plugin copied to target/android/aar (and test-aar), puts their
classes into target/classes (target/test-classes), compiles and links every res folder with Debian's
aapt2 against framework-res.apk (API 29), keeping the ids given in src/main/java, and writes one R class
per library package into target/generated-sources/r.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
work = os.path.join(target, "android")
framework = "/usr/share/android-framework-res/framework-res.apk"
given_r = {"ru.valvafen.app": "src/main/java/ru/valvafen/app/R.java", "androidx.fragment": "src/main/java/androidx/fragment/R.java"}


def run(*args):
    result = subprocess.run(args, capture_output=True, text=True)
    if result.returncode:
        sys.exit("%s failed:\n%s%s" % (args[0], result.stdout, result.stderr))
    return result.stdout


def unpack_classes(aar, into):
    with zipfile.ZipFile(aar) as archive:
        for name in archive.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(archive.open(name)) as jar:
                    for entry in jar.namelist():
                        if entry.endswith(".class") and not entry.startswith("META-INF/"):
                            jar.extract(entry, into)


def too_new(folder):
    return any(re.fullmatch(r"v(\d+)", part) and int(part[1:]) >= 30 for part in folder.split("-")[1:])


def symbols(text):
    """Reads R.txt lines into {(type, name): value}."""
    table = {}
    for line in text.splitlines():
        part = line.split(" ", 3)
        if len(part) == 4:
            table[(part[1], part[2])] = part[3]
    return table


def main():
    shutil.rmtree(os.path.join(work, "lib"), ignore_errors=True)
    libraries = []
    for aar in sorted(glob.glob(os.path.join(work, "aar", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        folder = os.path.join(work, "lib", name)
        with zipfile.ZipFile(aar) as archive:
            archive.extractall(folder, [n for n in archive.namelist() if n.startswith("res/") or n in ("R.txt", "AndroidManifest.xml")])
        unpack_classes(aar, os.path.join(target, "classes"))
        package = re.search(r'package="([^"]+)"', open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8").read()).group(1)
        libraries.append((name, package, folder))
    for aar in glob.glob(os.path.join(work, "test-aar", "*.aar")):
        unpack_classes(aar, os.path.join(target, "test-classes"))

    # material's <macro> values are expanded in place, and what API 29 lacks is left out.
    macros = {}
    for _, _, folder in libraries:
        for path in glob.glob(os.path.join(folder, "res", "values*", "*.xml")):
            for key, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding="utf-8").read()):
                macros[key] = value.strip()
    def expand(text):
        while "@macro/" in text:
            text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
        return text
    archives = []
    for name, _, folder in libraries:
        res = os.path.join(folder, "res")
        if not os.path.isdir(res):
            continue
        for sub in os.listdir(res):
            if too_new(sub):
                shutil.rmtree(os.path.join(res, sub))
                continue
            for path in glob.glob(os.path.join(res, sub, "*.xml")):
                text = open(path, encoding="utf-8").read()
                fixed = expand(re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text))
                fixed = re.sub(r'\s+android:lStar="[^"]*"', "", fixed)
                fixed = re.sub(r"\s*<attr name=\"android:lStar\"/>", "", fixed)
                if fixed != text:
                    open(path, "w", encoding="utf-8").write(fixed)
        archive = os.path.join(work, "lib", name + ".zip")
        run("aapt2", "compile", "--dir", res, "-o", archive)
        archives.append(archive)
    app = os.path.join(work, "app.zip")
    run("aapt2", "compile", "--dir", os.path.join(base, "src/main/res"), "-o", app)
    archives.append(app)

    manifest = os.path.join(base, "src/main/AndroidManifest.xml")
    def link(extra):
        command = ["aapt2", "link", "-I", framework, "--manifest", manifest, "--auto-add-overlay", "--no-version-vectors",
                   "-A", os.path.join(base, "src/main/assets"), "-o", os.path.join(work, "resources.ap_"),
                   "--output-text-symbols", os.path.join(work, "R.txt")] + extra
        for archive in archives:
            command += ["-R", archive]
        run(*command)
        return symbols(open(os.path.join(work, "R.txt"), encoding="utf-8").read())

    # A first link names every resource; the ids of the given R classes are then pinned by name.
    ids = os.path.join(work, "ids.txt")
    linked = link(["--emit-ids", ids])
    names = {}
    for line in open(ids, encoding="utf-8"):
        kind, resource = line.split(" = ")[0].split(":", 1)[1].split("/", 1)
        names[(kind, resource.replace(".", "_"))] = resource
    wanted = {}
    for path in given_r.values():
        kind = None
        for line in open(os.path.join(base, path), encoding="utf-8"):
            start = re.search(r"class (\w+) \{", line)
            if start:
                kind = start.group(1)
            field = re.search(r"public static int (\w+) = (-?\d+);", line)
            if field and kind != "styleable":
                wanted[(kind, field.group(1))] = int(field.group(2))
    pins = os.path.join(work, "stable-ids.txt")
    with open(pins, "w", encoding="utf-8") as out:
        for (kind, field), value in sorted(wanted.items(), key=lambda item: item[1]):
            if (kind, field) not in names:
                sys.exit("no resource %s/%s for the given R class" % (kind, field))
            out.write("ru.valvafen.app:%s/%s = 0x%08x\n" % (kind, names[(kind, field)], value))
    linked = link(["--stable-ids", pins])
    wrong = [key for key, value in wanted.items() if int(linked[key], 16) != value]
    if wrong:
        sys.exit("ids differ from the given R classes: %s" % wrong)

    out_root = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(out_root, ignore_errors=True)
    for package in sorted({p for _, p, _ in libraries} - set(given_r)):
        entries = {}
        for _, owner, folder in libraries:
            if owner == package and os.path.exists(os.path.join(folder, "R.txt")):
                entries.update(symbols(open(os.path.join(folder, "R.txt"), encoding="utf-8").read()))
        write_r(package, entries, linked, out_root)


def write_r(package, entries, linked, out_root):
    """Values come from the final link; styleable arrays are rebuilt from their index entries and sorted by id."""
    types = {}
    arrays = {key[1]: value for key, value in entries.items() if key[0] == "styleable" and value.startswith("{")}
    for (kind, name), value in entries.items():
        if kind != "styleable":
            final = linked.get((kind, name))
            types.setdefault(kind, []).append("public static int %s = %s;" % (name, final.split()[-1] if final else "0"))
    styleable = []
    owners = {}
    for (kind, name), index in entries.items():
        if kind == "styleable" and not index.startswith("{"):
            array = max((a for a in arrays if name.startswith(a + "_")), key=len, default=None)
            if array:
                owners.setdefault(array, []).append((name[len(array) + 1:], name, int(index)))
    for array, value in sorted(arrays.items()):
        raw = [v.strip() for v in value.strip("{} ").split(",") if v.strip()]
        members = []
        for attr, name, at in owners.get(array, []):
            if attr.startswith("android_") and int(raw[at], 16) >> 24 == 1:
                number = int(raw[at], 16)
            else:
                final = linked.get(("attr", attr))
                number = int(final.split()[-1], 16) if final else 0
            members.append((number, name))
        members.sort()
        styleable.append("public static int[] %s = { %s };" % (array, ", ".join("0x%08x" % n for n, _ in members)))
        styleable += ["public static int %s = %d;" % (name, i) for i, (_, name) in enumerate(members)]
    if styleable:
        types["styleable"] = styleable
    folder = os.path.join(out_root, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w", encoding="utf-8") as out:
        out.write("package %s;\n\npublic final class R {\n" % package)
        for kind, lines in sorted(types.items()):
            out.write("  public static final class %s {\n    %s\n  }\n" % (kind, "\n    ".join(lines)))
        out.write("}\n")


main()
