#!/usr/bin/env python3
"""Stand-in for the accelerator's backend and one node, on 127.0.0.1 (Python 3 standard library only).
HTTP: POST app/get_game_line, app/start_game_acc, app/stop_game_acc, app/checkupdate; GET app/update.apk.
Node: TCP on NODE_PORT, UDP echo on ECHO_PORT, DNS on DNS_PORT (every A query: 127.0.0.1)."""
import json, os, socket, socketserver, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HOST = '127.0.0.1'
HTTP_PORT, ECHO_PORT, NODE_PORT, DNS_PORT = 8866, 8867, 8868, 8853
UPDATE_VER = os.environ.get('UPDATE_VER', '1.0.1')
UPDATE_FILE = b'stand-in update package\n' * 4096
NODE = {'server': HOST, 'port': NODE_PORT, 'password': 'standin-node'}
GAMES = {7: {'start_url': 'com.example.game', 'lines': [{'areaid': 2, 'name': 'Line 2'}, {'areaid': 5, 'name': 'Line 5'}],
             'apks': 'com.example.game,domain:game.example.com,domain:cdn.example.*,exclude:ads.example.com'}}


def game_line(f):
    game = GAMES.get(int(f.get('gameid', 0)))
    return {'lines': game['lines']} if game else {'msg': '游戏不存在.'}


def start_game_acc(f):
    game = GAMES.get(int(f.get('gameid', 0)))
    line = next((l for l in game['lines'] if l['areaid'] == int(f.get('areaid', 0))), None) if game else None
    if not line:
        return {'msg': '游戏或线路不存在.'}
    return dict(NODE, token=os.urandom(8).hex(), userid=int(f.get('userid', 0)), gameid=int(f['gameid']),
                areaid=line['areaid'], serverid=int(f.get('serverid', 0)), keepalivetime=30, areainfo=line['name'],
                apks=game['apks'] + ',remotedns:%s:%d' % (HOST, DNS_PORT), start_url=game['start_url'])


CALLS = {'/app/get_game_line': game_line, '/app/start_game_acc': start_game_acc,
         '/app/stop_game_acc': lambda f: {'msg': '已停止加速.'},
         '/app/checkupdate': lambda f: {'ver': UPDATE_VER, 'url': 'http://%s:%d/app/update.apk' % (HOST, HTTP_PORT),
                                        'msg': '新版本 ' + UPDATE_VER}}


class Http(BaseHTTPRequestHandler):
    def reply(self, body):
        self.send_response(200)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        fields = {k: v[0] for k, v in parse_qs(self.rfile.read(int(self.headers['Content-Length'])).decode()).items()}
        call = CALLS.get(self.path)
        self.reply(json.dumps(call(fields), ensure_ascii=False).encode()) if call else self.send_error(404)

    def do_GET(self):
        self.reply(UPDATE_FILE) if self.path == '/app/update.apk' else self.send_error(404)


class Node(socketserver.BaseRequestHandler):
    def handle(self):
        while self.request.recv(4096):
            pass


def udp(port, answer):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.bind((HOST, port))
    while True:
        data, peer = sock.recvfrom(1500)
        sock.sendto(answer(data), peer)


def dns_answer(query):
    end = query.index(0, 12) + 5
    a = query[end - 4:end - 2] == b'\x00\x01'
    head = query[:2] + b'\x81\x80\x00\x01\x00' + bytes([a]) + b'\x00\x00\x00\x00'
    return head + query[12:end] + (b'\xc0\x0c\x00\x01\x00\x01\x00\x00\x00\x3c\x00\x04' + socket.inet_aton(HOST) if a else b'')


if __name__ == '__main__':
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    node = socketserver.ThreadingTCPServer((HOST, NODE_PORT), Node)
    threading.Thread(target=node.serve_forever, daemon=True).start()
    threading.Thread(target=udp, args=(ECHO_PORT, lambda d: d), daemon=True).start()
    threading.Thread(target=udp, args=(DNS_PORT, dns_answer), daemon=True).start()
    ThreadingHTTPServer((HOST, HTTP_PORT), Http).serve_forever()
