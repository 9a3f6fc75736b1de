#!/usr/bin/env python3
"""Stand-in for the robot board's bootloader, for trying and testing the loader without hardware.

It is not the board's firmware: it opens a pseudo-terminal, speaks the bootloader protocol the
way BootController drives it, keeps a 0x7800-byte flash image and prints what it did. Python 3
standard library only.

Run it from the repository root (it reads config/boards.cfg there), then start the loader with
the port it printed:
    python3 stubs/target_board.py [--board base|control] [--battery RAW] [--flash-dump FILE]
    java -Dgnu.io.rxtx.SerialPorts=/dev/pts/N ...

Stdout, one line per event, flushed. The first line is always
    PORT <slave path>                  e.g. "PORT /dev/pts/3"
then "<event> <details>" with event one of: board, reset, greeting, id, battery, leds, speed,
go, upload, frame, upload-done, erase, start, echo, ignored, stop. The upload-done line gives
the CRC16 (crc16Step from 0xFFFF) of the whole flash (all 0x7800 bytes) and of the programmed
range (the frames as written, padding included). --flash-dump FILE holds the whole image.

Board: --board base (the default) is "RP6 Robot Base", the board that reports its battery;
--board control is "RP6 Control". Its id byte is the one config/boards.cfg gives that name
(1 and 2 there; the same built in when the file is missing).
In the bootloader every byte is a command; unknown bytes are printed as "ignored".

Reset and program mode. A pseudo-terminal has no RTS (reset) or DTR line, so the stand-in never
sees the loader's reset pulse and never sends 'P'. Instead:
  - After a reset the bootloader sends its 11-byte greeting every 0.5 s
    until the host sends a byte. A greeting is skipped while the previous one is still
    unread (no one has the port open), so nothing piles up.
  - Whenever the host has been silent for 1.5 s, the board acts as if
    reset: bootloader, greeting again. Every session of the loader (connect, upload, erase,
    LEDs) begins by waiting silently for the greeting, so it gets one within about 2 s (below
    the loader's timeout, 3 s by default). Within a
    session the host is never silent that long.
  - 's' in the bootloader starts the "program": it writes "Hello from the target program!"
    and echoes every byte it receives, until the host has been silent for 1.5 s.
    With --keep-program it runs until SIGUSR1 instead (then terminal use has no time limit,
    but a new loader session needs a SIGUSR1 first).
  - SIGUSR1 is the reset button: back to the bootloader at once. SIGTERM/SIGINT stop it.
"""
import argparse
import fcntl
import os
import re
import select
import signal
import struct
import sys
import termios
import time
import tty

FLASH_SIZE = 0x7800
GREETING = b"\n[RP6BOOT]\n"  # BootController case 0 compares bytes 1 to 9
HELLO = b"Hello from the target program!\n"
SIGNATURE = bytes([0x1E, 0x95, 0x02, 0x00])
FIRMWARE = (1, 4)  # major, minor
BOARD_REV = 2
BOARDS = {"base": "RP6 Robot Base", "control": "RP6 Control"}  # the names BootController compares
DEFAULT_IDS = {"RP6 Robot Base": 1, "RP6 Control": 2}  # used when config/boards.cfg lacks them
GREET_INTERVAL = 0.5  # seconds between greetings while idle in the bootloader
IDLE_RESET = 1.5  # seconds of host silence that count as a reset
FRAME_LEN = 262  # after the leading 0xAA: command, address (2), data (256), CRC (2), 0xAA


def emit(event, details=""):
    print(f"{event} {details}".rstrip(), flush=True)


def crc16_step(crc, c):
    """BootController.crc16Step."""
    c = (c ^ crc) & 0xFF
    c = (c ^ (c << 4)) & 0xFF
    crc = (c << 8) | ((crc >> 8) & 0xFF)
    crc ^= c >> 4
    crc ^= c << 3
    return crc & 0xFFFF


def crc16(data, crc=0xFFFF):
    for b in data:
        crc = crc16_step(crc, b)
    return crc


def board_ids(path):
    """Board name -> id from the loader's config/boards.cfg (a Java properties file)."""
    props = {}
    try:
        with open(path, encoding="latin-1") as f:
            for line in f:
                m = re.match(r"\s*([^#!=:\s][^=:\s]*)\s*[=:\s]\s*(.*)$", line.rstrip("\r\n"))
                if m:
                    props[m.group(1)] = re.sub(r"\\(.)", r"\1", m.group(2))
    except OSError:
        return {}
    ids = {}
    try:
        for i in range(int(props.get("Boards.count", "0"))):
            ids[props.get(f"Boards.{i}.name", "").strip()] = int(props[f"Boards.{i}.id"])
    except (KeyError, ValueError) as e:
        emit("board", f"warning: {path} unreadable ({e!r}), using built-in ids")
    return ids


class Board:
    def __init__(self, master, slave, args, board_id):
        self.master, self.slave, self.args = master, slave, args
        self.ident = SIGNATURE + bytes([board_id, FIRMWARE[0], FIRMWARE[1], BOARD_REV, 0])
        self.flash = bytearray(b"\xff" * FLASH_SIZE)
        self.last_rx = time.monotonic()
        self.reset("power on")

    def reset(self, why):
        self.mode, self.state = "boot", "cmd"
        self.greeting, self.greet_shown, self.next_greet = True, False, 0.0
        emit("reset", f"{why}; bootloader greets every {GREET_INTERVAL} s until the host answers")

    def send(self, data):
        while data:
            data = data[os.write(self.master, data):]

    def unread(self):
        return struct.unpack("i", fcntl.ioctl(self.slave, termios.FIONREAD, b"\0" * 4))[0]

    def tick(self, now):
        quiet = now - self.last_rx
        if self.mode == "program":
            if not self.args.keep_program and quiet >= IDLE_RESET:
                self.reset(f"host silent {IDLE_RESET} s, program ends")
        elif not self.greeting:
            if quiet >= IDLE_RESET:
                self.reset(f"host silent {IDLE_RESET} s")
        elif now >= self.next_greet:
            self.next_greet = now + GREET_INTERVAL
            if self.unread() == 0:  # else the last greeting is still unread: no one listens
                self.send(GREETING)
                if not self.greet_shown:
                    emit("greeting", repr(GREETING.decode()))
                    self.greet_shown = True

    def receive(self, data):
        self.last_rx = time.monotonic()
        i = 0
        while i < len(data) and self.mode == "boot":
            self.greeting = False
            self.boot_byte(data[i])
            i += 1
        if i < len(data):  # the program echoes the rest
            self.send(data[i:])
            emit("echo", repr(data[i:].decode("latin-1")))

    def boot_byte(self, b):
        st = self.state
        if st == "cmd":
            if b == 0x48:
                self.send(self.ident)
                emit("id", f"sent {self.ident.hex(' ')} (board id {self.ident[4]}, firmware {FIRMWARE[0]}.{FIRMWARE[1]})")
            elif b == 0x95:
                raw = self.args.battery
                self.send(bytes([raw & 0xFF, (raw >> 8) & 0xFF]))
                emit("battery", f"raw {raw} = {raw * 10 / 1024 + 0.1:.2f} V")
            elif b in (0x93, 0x91):
                emit("leds", "on during boot" if b == 0x93 else "off during boot")
            elif b == 0x35:
                self.send(b"F")
                self.state = "speed"
                emit("speed", "0x35 -> F, waiting for the preamble and 0x99")
            elif b == 0x49:
                self.send(b"g")
                self.state = "go"
                emit("go", "0x49 -> g")
            elif b == ord("s"):
                self.mode = "program"
                emit("start", "program runs and echoes")
                self.send(HELLO)
            else:
                self.ignored(b)
        elif st == "speed":
            if b == 0x99:
                self.send(b"V")
                self.state = "cmd"
                emit("speed", "0x99 -> V, high speed")
            elif b != 0xAA:
                self.ignored(b)
        elif st == "go":
            if b == ord("K"):
                self.state, self.frames, self.lo, self.hi = "upload", 0, FLASH_SIZE, 0
                emit("upload", "K -> [")
                self.send(b"[")
            elif b == 0xC2:
                self.state = "erase"
            else:
                self.ignored(b)
        elif st == "erase":
            self.state = "cmd"
            if b != ord("S"):
                return self.ignored(b)
            self.send(b"x")
            time.sleep(0.2)
            self.flash[:] = b"\xff" * FLASH_SIZE
            self.dump()
            self.send(b"d")
            emit("erase", "0xC2 S -> x, flash all 0xFF, d")
        elif st == "upload":  # after '[': 0xAA starts a frame, 0x00 ends the upload
            if b == 0xAA:
                self.state, self.buf = "frame", bytearray()
            elif b == 0x00:
                self.state = "cmd"
                self.dump()
                span = f"0x{self.lo:04X}-0x{self.hi - 1:04X}" if self.frames else "none"
                emit("upload-done", f"{self.frames} frames, range {span}, "
                     f"flash crc16 0x{crc16(self.flash):04X} (whole flash), "
                     f"range crc16 0x{crc16(self.flash[self.lo:self.hi]):04X}")
            else:
                self.ignored(b)
        elif st == "frame":
            self.buf.append(b)
            if len(self.buf) == FRAME_LEN:
                self.frame(self.buf)

    def frame(self, f):
        addr, got = f[1] | f[2] << 8, f[259] | f[260] << 8
        want = crc16(b"\xaa" + f[:259])
        if got != want or f[0] != 0x80 or f[261] != 0xAA:
            emit("frame", f"0x{addr:04X} crc 0x{got:04X} mismatch (computed 0x{want:04X}, "
                 f"command 0x{f[0]:02X}, end 0x{f[261]:02X}) -> M [")
            self.state = "upload"
            self.send(b"M[")
        elif addr + 256 > FLASH_SIZE:
            emit("frame", f"0x{addr:04X} crc 0x{got:04X} ok, address out of range -> B c")
            self.state = "cmd"
            self.send(b"Bc")
        else:
            self.flash[addr:addr + 256] = f[3:259]
            self.frames += 1
            self.lo, self.hi = min(self.lo, addr), max(self.hi, addr + 256)
            emit("frame", f"0x{addr:04X} crc 0x{got:04X} ok -> B ] [")
            self.state = "upload"
            self.send(b"B][")

    def ignored(self, b):
        emit("ignored", f"0x{b:02X} in bootloader state {self.state}")

    def dump(self):
        if self.args.flash_dump:
            tmp = self.args.flash_dump + ".tmp"
            with open(tmp, "wb") as f:
                f.write(self.flash)
            os.replace(tmp, self.args.flash_dump)


def main():
    p = argparse.ArgumentParser(description="Stand-in for the robot board's bootloader on a pseudo-terminal.")
    p.add_argument("--board", choices=sorted(BOARDS), default="base",
                   help="base: the board that reports its battery (default); control: the other")
    p.add_argument("--boards", default="config/boards.cfg", help="the loader's board list")
    p.add_argument("--battery", type=int, default=720, help="battery raw value (720 = 7.13 V; under 560 warns)")
    p.add_argument("--flash-dump", metavar="FILE", help="write the flash image here after each upload/erase")
    p.add_argument("--keep-program", action="store_true", help="the program runs until SIGUSR1")
    args = p.parse_args()

    name = BOARDS[args.board]
    ids = board_ids(args.boards)
    board_id = ids.get(name, DEFAULT_IDS[name])
    master, slave = os.openpty()
    tty.setraw(master)
    tty.setraw(slave)  # no echo or line editing on the loader's side until it sets its own mode
    emit("PORT", os.ttyname(slave))
    source = args.boards if name in ids else "built in"
    emit("board", f"{name!r} id {board_id} ({source}), battery raw {args.battery}")

    flags = {"run": True, "reset": False}
    signal.signal(signal.SIGTERM, lambda *_: flags.update(run=False))
    signal.signal(signal.SIGINT, lambda *_: flags.update(run=False))
    signal.signal(signal.SIGUSR1, lambda *_: flags.update(reset=True))

    board = Board(master, slave, args, board_id)
    try:
        while flags["run"]:
            if flags["reset"]:
                flags["reset"] = False
                board.reset("SIGUSR1")
            ready, _, _ = select.select([master], [], [], 0.05)
            if ready:
                board.receive(os.read(master, 4096))
            board.tick(time.monotonic())
    finally:
        emit("stop")
        os.close(master)
        os.close(slave)


if __name__ == "__main__":
    sys.exit(main())
