#!/usr/bin/env python3
"""Stand-in for the hardware: the SIM800C-style GSM modem that SerialTerminal drives with AT
commands, and the Arduino-based SMS device ("gsm1") that GSM_Manager and GSM1 drive. It is not a
modem: it opens a pseudo-terminal, links it in the working folder under each name it is given
(jSerialComm's getCommPort("com13") opens ./com13 when that is a link), and answers each line from
the command and its own state. It prints "MESSAGE <number>: <text>" for each message it takes and
"RESTART" for each restart. Lines may end in \\n or \\r.

    python3 stubs/modem.py com13 [COM12 ...] [--csq 20] [--operator NAME] [--no-sim] [--echo MS]
"""
import argparse
import os
import pty
import select
import signal
import sys
import time
import tty

CTRL_Z, ESC = 0x1A, 0x1B


class Modem:
    def __init__(self, opts):
        self.opts = opts
        self.refs = 0
        self.number = None  # set while a message body is being typed after AT+CMGS
        self.body = ""
        self.framed = None  # lines of a framed "msg" ... "msg-ended" exchange of the device
        self.line = ""

    def feed(self, data):
        """Takes the bytes read from the port and gives back the bytes to answer."""
        out = b""
        for byte in data:
            if byte == ESC:
                self.number, self.body, self.line = None, "", ""
            elif byte == CTRL_Z:
                out += self.submit()
            elif byte in (0x0A, 0x0D):
                line, self.line = self.line, ""
                out += self.take(line)
            else:
                self.line += chr(byte)
        return out

    def take(self, line):
        if self.number is not None:
            if line.strip() == "msg-end-char":
                return self.submit()
            self.body += line + "\n"
            return b""
        line = line.strip()
        if not line:
            return b""
        if self.framed is not None:
            return self.frame(line)
        return self.command(line)

    def frame(self, line):
        """The device's framed message: the number, the lines, then msg-ended; one reply a line.
        A message it can't take gets "?", the head of a longer reply, and then ERROR."""
        if line != "msg-ended":
            self.framed.append(line)
            return b"Ok\r\n"
        lines, self.framed = self.framed, None
        if len(lines) < 2 or not self.opts.sim:
            return b"?\r\nERROR\r\n"
        self.deliver(lines[0], "\n".join(lines[1:]))
        return b"Ok1Ok\r\n"

    def command(self, line):
        cmd = line.upper()
        sim = self.opts.sim
        if cmd == "?":
            return b"gsm1\r\n"
        if cmd == "SIGNAL":
            ready = "+CPIN: READY" if sim else "+CME ERROR: 10"
            return ("+CSQ: %d,0<>%s\r\n" % (self.opts.csq, ready)).encode()
        if cmd == "MSG":
            self.framed = []
            return b"Ok\r\n"
        if cmd == "MSG-END-CHAR":
            return b""
        if cmd == "AT+CPIN?":
            return reply("+CPIN: READY") if sim else b"\r\n+CME ERROR: 10\r\n"
        if cmd == "AT+CSQ":
            return reply("+CSQ: %d,0" % self.opts.csq)
        if cmd == "AT+COPS?":
            return reply('+COPS: 0,0,"%s"' % self.opts.operator if sim else "+COPS: 0")
        if cmd == "AT+CREG?":
            return reply("+CREG: 0,%d" % (1 if sim else 0))
        if cmd == "AT+CGSN":
            return reply(self.opts.imei)
        if cmd in ("AT+CMGF=0", "AT+CMGF=1"):
            return reply()
        if cmd.startswith('AT+CMGS="') and cmd.endswith('"') and len(cmd) > 10:
            if not sim:
                return b"\r\n+CMS ERROR: 310\r\n"
            self.number, self.body = line[9:-1], ""
            return b"\r\n> "
        if cmd == "AT+CFUN=1,1":
            self.number, self.framed = None, None
            print("RESTART", flush=True)
            return reply()
        return b"\r\nERROR\r\n"

    def submit(self):
        if self.number is None:
            return b""
        number, text = self.number, self.body.strip()
        self.number, self.body = None, ""
        self.deliver(number, text)
        return reply("+CMGS: %d" % self.refs)

    def deliver(self, number, text):
        self.refs += 1
        print("MESSAGE %s: %s" % (number, text), flush=True)


def reply(*lines):
    return "".join("\r\n%s\r\n" % l for l in lines + ("OK",)).encode()


def main():
    parser = argparse.ArgumentParser(description="GSM modem and SMS device stand-in")
    parser.add_argument("names", nargs="+", help="links to make in the working folder")
    parser.add_argument("--csq", type=int, default=20, help="signal quality, 0 to 31, or 99: not known")
    parser.add_argument("--operator", default="Stand-in Net", help="network name")
    parser.add_argument("--no-sim", dest="sim", action="store_false", help="no SIM inserted")
    parser.add_argument("--imei", default="860000000000001")
    parser.add_argument("--echo", type=int, metavar="MS", help="echo what it reads, and answer MS ms later")
    opts = parser.parse_args()

    master, slave = pty.openpty()
    tty.setraw(slave)  # the slave stays open here, so the port may be closed and opened again
    links = [os.path.abspath(n) for n in opts.names]
    for link in links:
        if os.path.islink(link):
            os.remove(link)
        os.symlink(os.ttyname(slave), link)

    def stop(*_):
        for link in links:
            if os.path.islink(link):
                os.remove(link)
        sys.exit(0)

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print("READY %s" % os.ttyname(slave), flush=True)
    modem = Modem(opts)
    while True:
        select.select([master], [], [])
        data = os.read(master, 4096)
        if opts.echo is not None:
            os.write(master, data)
            time.sleep(opts.echo / 1000)
        answer = modem.feed(data)
        if answer:
            os.write(master, answer)


if __name__ == "__main__":
    main()
