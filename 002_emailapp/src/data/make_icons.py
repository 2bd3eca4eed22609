#!/usr/bin/env python3
"""Writes blank (fully transparent) placeholder icons under ../main/resources/email/icons/ in the
sizes the Email part draws them: strips of frames for ids with a frame count. The names follow
util.MailUtils.THEME_ICONS / THEME_FOLDERS / THEME_NAMES."""
import os
import struct
import zlib

here = os.path.dirname(os.path.abspath(__file__))
root = os.path.join(here, '..', 'main', 'resources', 'email', 'icons')

# name: (width, height); a strip of n frames of w x h is n*w wide
custom = {
    'about': (64, 32), 'dialogs': (3 * 40, 40), 'header': (176, 16), 'background': (176, 208),
    'parts': (2 * 16, 16), 'code': (40, 40), 'arrows': (2 * 16, 16), 'choices': (4 * 16, 16),
    'add': (16, 16), 'body': (16, 16), 'logo': (64, 32), 'banner': (176, 32), 'more': (16, 16),
    'contact': (16, 16), 'attachment': (16, 16), 'image': (16, 16), 'file': (16, 16),
}
themed = {'flags': (12 * 16, 16), 'status': (16, 16), 'progress': (16, 16), 'provider': (16, 16)}
themes = ['default'] + ['provider%d' % i for i in range(1, 12)]


def png(width, height):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    raw = b''.join(b'\0' + b'\0\0\0\0' * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def write(path, size):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'wb').write(png(*size))


for name, size in custom.items():
    write(os.path.join(root, name + '.png'), size)
for theme in themes:
    for name, size in themed.items():
        write(os.path.join(root, theme, name + '.png'), size)
