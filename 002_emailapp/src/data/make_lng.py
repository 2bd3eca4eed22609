#!/usr/bin/env python3
"""Writes ../main/resources/email.lng from email.txt in the layout LanguageStrings.loadStrings
reads: byte (unused), byte facet count, byte language count; one int offset per language; at
that offset one int offset per facet; a facet is byte node count, int section start, the node
ints, then a short string count and the strings as DataOutput UTF. One language, one facet."""
import os
import struct

here = os.path.dirname(os.path.abspath(__file__))
labels = {}
for line in open(os.path.join(here, 'email.txt'), encoding='utf-8'):
    line = line.rstrip('\n')
    if not line or line.startswith('#'):
        continue
    index, text = line.split('\t', 1)
    labels[int(index)] = text.replace('\\n', '\n')

count = max(labels) + 1
body = b''.join(struct.pack('>H', len(s)) + s for s in
                (labels.get(i, '').encode('utf-8') for i in range(count)))
language = 3 + 4
facet = language + 4
data = struct.pack('>bbb', 1, 1, 1) + struct.pack('>i', language) + struct.pack('>i', facet)
data += struct.pack('>bi', 0, facet + 5) + struct.pack('>h', count) + body
out = os.path.join(here, '..', 'main', 'resources', 'email.lng')
os.makedirs(os.path.dirname(out), exist_ok=True)
open(out, 'wb').write(data)
