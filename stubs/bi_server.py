#!/usr/bin/env python3
"""Stand-in for the SDK's BI server, which can't be had here: on localhost, it stores each POSTed
JSON event as one line in a file and prints it; a body that is not JSON is answered 400.

Usage: python3 stubs/bi_server.py [port] [file]   (defaults 18765 and bi_events.jsonl)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 18765
EVENTS = sys.argv[2] if len(sys.argv) > 2 else 'bi_events.jsonl'


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        try:
            event = json.loads(body)
        except ValueError:
            self.send_response(400)
            self.end_headers()
            return
        line = json.dumps(event, ensure_ascii=False)
        with open(EVENTS, 'a', encoding='utf-8') as f:
            f.write(line + '\n')
        print(line, flush=True)
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.end_headers()
        self.wfile.write(b'{"ok":true}')


if __name__ == '__main__':
    print(f'BI server on http://localhost:{PORT}/bi/event, events to {EVENTS}', flush=True)
    HTTPServer(('localhost', PORT), Handler).serve_forever()
