#!/usr/bin/env python3
# Debian's aapt (v1) always keeps type id 1 for attr, while the app's R.java numbers its types from 1
# (drawable 0x7f01.., string 0x7f02.., style 0x7f03.., xml 0x7f04..). res/values/public.xml pins each
# type one id up; this moves every type of the package in the resource apk one id down and the empty
# attr type to the end, so the apk's ids are R.java's, and the references in its compiled XML with them.  Usage: shift-type-ids.py APK
import struct, sys, zipfile

def shift(arsc):
    b = bytearray(arsc)
    pkg = struct.unpack_from('<H', b, 2)[0]           # table header size
    pkg += struct.unpack_from('<I', b, pkg + 4)[0]    # skip the global string pool
    assert struct.unpack_from('<H', b, pkg)[0] == 0x0200
    psize = struct.unpack_from('<I', b, pkg + 4)[0]
    pool = pkg + struct.unpack_from('<I', b, pkg + 268)[0]
    n = struct.unpack_from('<I', b, pool + 8)[0]
    offs = list(struct.unpack_from('<%dI' % n, b, pool + 28))
    struct.pack_into('<%dI' % n, b, pool + 28, *(offs[1:] + offs[:1]))
    at = pkg + struct.unpack_from('<H', b, pkg + 2)[0]
    while at < pkg + psize:
        kind, _, size = struct.unpack_from('<HHI', b, at)
        if kind in (0x0201, 0x0202):                   # type, typeSpec: id byte at offset 8
            b[at + 8] = n if b[at + 8] == 1 else b[at + 8] - 1
        at += size
    return bytes(b), n

def refs(xml, n):
    b = bytearray(xml)
    at = b.find(b'\x08\x00\x00\x01')                 # Res_value of a reference
    while at >= 0:
        if b[at + 7] == 0x7f and 1 < b[at + 6] <= n:
            b[at + 6] -= 1
        at = b.find(b'\x08\x00\x00\x01', at + 1)
    return bytes(b)

apk = sys.argv[1]
with zipfile.ZipFile(apk) as z:
    items = [(i, z.read(i)) for i in z.infolist()]
    arsc, types = shift(z.read('resources.arsc'))
with zipfile.ZipFile(apk, 'w') as z:
    for info, data in items:
        if info.filename == 'resources.arsc':
            data = arsc
        elif info.filename.endswith('.xml'):
            data = refs(data, types)
        z.writestr(info, data)
