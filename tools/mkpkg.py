#!/usr/bin/env python3
"""Builds the game's text resources: python3 tools/mkpkg.py OUTDIR (run from the repo root).

Reads src/main/pkg/strings.txt and writes OUTDIR/1.pkg in the layout MahjongCanvas loads:
s16 file length - 2, s16 section count (5), s16 offset count; per section (first offset index,
byte size); the offsets; the block of section 0 (names); the data (sections 1-4). Shorts are
big-endian; a string is an s16 char count and UTF-16LE chars. Section 0 holds the 4 name slots,
1 the strings from id 4, 2 the dialogue lines (s16 speaker + string), 3 the scripts (s16 count +
line ids), 4 one entry: the run of numbers.
Also writes OUTDIR/help.bin: help.txt and about.txt as two writeUTF strings.
"""
import os
import struct
import sys

SRC = "src/main/pkg"
FIRST = {"names": 0, "strings": 4, "lines": 0, "scripts": 0, "numbers": 0}


def read_sections(path):
    sections, name = {}, None
    for raw in open(path, encoding="utf-8"):
        line = raw.rstrip("\r\n")
        if not line.strip() or line.startswith("#"):
            continue
        if line.startswith("["):
            name = line.strip("[] ")
            sections[name] = []
            continue
        key, _, rest = line.partition(" ")
        assert int(key) == FIRST[name] + len(sections[name]), "id out of order: " + line
        sections[name].append(rest)
    return sections


def pkg_string(text):
    text = text.replace("\\n", "\n")
    return struct.pack(">h", len(text)) + text.encode("utf-16-le")


def main(out):
    sec = read_sections(os.path.join(SRC, "strings.txt"))
    assert len(sec["names"]) == 4 and len(sec["numbers"]) == 64
    names = [pkg_string(t) for t in sec["names"]]
    lines = []
    for t in sec["lines"]:
        speaker, _, text = t.partition(" ")
        lines.append(struct.pack(">h", int(speaker)) + pkg_string(text))
    scripts = []
    for t in sec["scripts"]:
        ids = [int(v) for v in t.split()]
        assert ids and all(0 <= v < len(lines) for v in ids)
        scripts.append(struct.pack(">%dh" % (len(ids) + 1), len(ids), *ids))
    numbers = [struct.pack(">64h", *[int(v) for v in sec["numbers"]])]
    groups = [names, [pkg_string(t) for t in sec["strings"]], lines, scripts, numbers]

    offsets, pairs, blocks = [], [], [b"", b""]
    for k, entries in enumerate(groups):
        block = b""
        for e in entries:
            offsets.append(len(blocks[k > 0]) + len(block))
            block += e
        pairs += [len(offsets) - len(entries), len(block)]
        blocks[k > 0] += block
    names_block, data = blocks
    body = struct.pack(">hh", len(groups), len(offsets)) + struct.pack(">%dh" % len(pairs), *pairs)
    body += struct.pack(">%dh" % len(offsets), *offsets) + names_block + data
    assert len(body) < 32768, "1.pkg too big"
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, "1.pkg"), "wb") as f:
        f.write(struct.pack(">h", len(body)) + body)

    with open(os.path.join(out, "help.bin"), "wb") as f:
        for name in ("help.txt", "about.txt"):
            text = open(os.path.join(SRC, name), encoding="utf-8").read().rstrip("\n").encode("utf-8")
            f.write(struct.pack(">H", len(text)) + text)


if __name__ == "__main__":
    main(sys.argv[1])
