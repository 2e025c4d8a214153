# Stand-in for the video portal's API, serving the clips in videos/ too.
import http.server, json, os, sys, urllib.parse as u
os.chdir(sys.path[0])
class H(http.server.SimpleHTTPRequestHandler):
    def do_GET(s):
        p, _, q = s.path.partition("?")
        if p != "/wp-json/hm26/v1/get-video": return super().do_GET()
        f = "videos/%s.mp4" % u.parse_qs(q).get("id", [""])[0]
        ok = os.path.isfile(f)
        s.send_response(200 if ok else 404); s.end_headers()
        s.wfile.write(json.dumps({"video_url": url + "/" + u.quote(f)} if ok else {"error": "not found"}).encode())
server = http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), H)
url = "http://%s:%d" % server.server_address
print(url, flush=True)
server.serve_forever()
