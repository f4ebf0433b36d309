#!/usr/bin/env python3
"""Stand-in for the analytics backend, for running the SDK and its example here.

Not the real server: it keeps its users in memory and answers the SDK's three calls,
POST /user/register, /user/login and /user/event, in the SDK's form
{"code": 0, "error": "", "data": {"user_id": N}}.

Usage: python3 stubs/analytics_server.py [port]   (listens on 127.0.0.1, port 8080 by default)
"""
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

users = {}  # (app_id, advertising_id) -> user id
lock = threading.Lock()


def register(bean):
    advertising_id = bean.get('advertising_id') or ''
    if not advertising_id:
        return 1, 'advertising_id is empty', None
    with lock:
        key = (bean.get('app_id'), advertising_id)
        if key not in users:
            users[key] = len(users) + 1
        return 0, '', users[key]


def known(user_id):
    with lock:
        return user_id in users.values()


def login(bean):
    if not known(bean.get('user_id')):
        return 1, 'unknown user_id', None
    return 0, '', bean['user_id']


def event(bean):
    if not known(bean.get('user_id')):
        return 1, 'unknown user_id', None
    if not bean.get('action'):
        return 1, 'action is empty', None
    return 0, '', bean['user_id']


ROUTES = {'/user/register': register, '/user/login': login, '/user/event': event}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        route = ROUTES.get(self.path)
        text = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8')
        if route is None:
            self.send_error(404)
            return
        try:
            code, error, user_id = route(json.loads(text))
        except (ValueError, AttributeError) as e:
            code, error, user_id = 1, 'bad request: %s' % e, None
        answer = json.dumps({'code': code, 'error': error, 'data': {'user_id': user_id} if user_id else None})
        print('%s %s -> %s' % (self.path, text, answer), flush=True)
        data = answer.encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print('analytics stand-in listening on 127.0.0.1:%d' % port, flush=True)
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
