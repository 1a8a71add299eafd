#!/usr/bin/env python3
"""FinishLynx stand-in (a device, not part of the agent): plays FinishLynx on the far end of a
socat pty pair. It sends a ping, schedule requests and a results frame in the UTF-16LE framing
(01 00, op code, 02 00, data, 04 00) and prints each reply decoded.

Usage: finishlynx.py [tty] [first schedule id]  (defaults: /tmp/finishlynx 101)"""
import os
import select
import sys

START, DATA, END = b"\x01\x00", b"\x02\x00", b"\x04\x00"


def frame(op, data=""):
    return START + op.encode("utf-16-le") + DATA + data.encode("utf-16-le") + END


def read_reply(fd, timeout=5.0):
    buf = b""
    while not (len(buf) % 2 == 0 and buf.endswith(END)):
        ready, _, _ = select.select([fd], [], [], timeout)
        if not ready:
            return "(no reply)"
        buf += os.read(fd, 1)
    body = buf[2:-2]
    op, _, data = body.partition(DATA)
    return op.decode("utf-16-le") + " " + data.decode("utf-16-le").replace("\r", "\\r")


def main():
    tty = sys.argv[1] if len(sys.argv) > 1 else "/tmp/finishlynx"
    first = sys.argv[2] if len(sys.argv) > 2 else "101"
    fd = os.open(tty, os.O_RDWR | os.O_NOCTTY)
    sends = [
        ("HFL", "", "ping"),
        ("SRQ", "0,1,1,+", "schedule, id 0"),
        ("SRQ", f"{first},1,1,+", "schedule, next"),
        ("SRQ", f"{first},1,1,-", "schedule, previous (wraps to the last)"),
        ("SRQ", f"{first},1,1,=", "schedule, same"),
        ("SRQ", "not a request", "malformed schedule request"),
        ("RFL", f"{first},1,1,60m\r1,4,1,Runner,One,10.01\r2,5,2,Runner,Two,10.22\r", "results"),
    ]
    for op, data, what in sends:
        os.write(fd, frame(op, data))
        print(f"{what}: sent {op} {data!r} -> {read_reply(fd)}", flush=True)
    os.close(fd)


if __name__ == "__main__":
    main()
