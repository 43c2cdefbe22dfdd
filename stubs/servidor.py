#!/usr/bin/env python3
"""Stand-in for the BrataVo server, which can't be had here: the log-in, the vehicle list and the
engine commands that br.com.bratavo.app.data.BrataVoClient calls, for the tests and the start on
this machine. It keeps a few accounts and their vehicles in memory, from its start until it ends.

    python3 stubs/servidor.py [PORT]     (8765 when no port is given; it listens on localhost only)

POST /api/login {"identificador": e-mail or CPF, "senha"} -> 200 {"token"}, 401 refused, 403 first access
GET  /api/veiculos, header "Authorization: Bearer TOKEN" -> 200 {"veiculos": [...]}
POST /api/veiculos/ID/comando {"tipo": "BLOQUEAR" | "DESBLOQUEAR"} -> 200 {"bloqueioPendente"}
A command stays pending (bloqueioPendente) until the vehicle is stopped (velocidade 0); then the
relay is cut or restored and nothing is pending.
"""
import json
import re
import secrets
import sys
import time
from http.server import BaseHTTPRequestHandler, HTTPServer

AGORA = time.time()

CONTAS = [
    {"email": "ana@frota.example", "cpf": "12345678909", "senha": "frota123", "primeiroAcesso": False,
     "veiculos": [1, 2, 3, 4, 5, 6]},
    {"email": "bruno@frota.example", "cpf": "98765432100", "senha": "trocar123", "primeiroAcesso": True,
     "veiculos": [7]},
    {"email": "carla@frota.example", "cpf": "11144477735", "senha": "carla789", "primeiroAcesso": False,
     "veiculos": [7]},
]


def veiculo(id, nome, placa, lat, lng, tipo, ignicao=False, velocidade=0, releCortado=False, visto=120,
            satelites=None, energia=None, tensao=None, bateria=None):
    """visto: seconds before the start that the vehicle last reported."""
    return {"id": id, "nome": nome, "placa": placa, "lat": lat, "lng": lng, "tipo": tipo, "ignicao": ignicao,
            "velocidade": velocidade, "releCortado": releCortado, "bloqueioPendente": None,
            "satelites": satelites, "energia": energia, "tensao": tensao, "bateria": bateria,
            "visto": AGORA - visto, "desde": AGORA - visto - 3600}


VEICULOS = {v["id"]: v for v in [
    veiculo(1, "Strada Branca", "RTA1B23", -23.5505, -46.6333, "carro", ignicao=True, velocidade=54,
            visto=15, satelites=11, tensao=13.8),
    veiculo(2, "Moto Entregas", "QPX4C56", -23.5614, -46.6559, "moto", satelites=8, bateria=87),
    veiculo(3, "Caminhão Atego", "FRT7D89", -23.5329, -46.6395, "caminhão", releCortado=True, visto=5400,
            satelites=6, energia="externa"),
    veiculo(4, "Saveiro Oficina", "GHJ2E34", -23.5870, -46.6820, "carro", ignicao=True, visto=40,
            satelites=9, tensao=12.6),
    veiculo(5, "Onix Reserva", None, None, None, "carro", visto=86400 * 3),
    veiculo(6, "Fiorino Centro", "KLM5F67", -23.5450, -46.6100, "carro", satelites=10, tensao=12.4),
    veiculo(7, "Van Escolar", "NOP8G90", -22.9068, -43.1729, "carro", ignicao=True, velocidade=32,
            satelites=12, tensao=14.1),
]}

SESSOES = {}


def ha(instante):
    s = int(time.time() - instante)
    return "agora" if s < 60 else f"há {s // 60} min" if s < 3600 else f"há {s // 3600} h" if s < 86400 \
        else f"há {s // 86400} d"


def executar(v):
    """Carries out a pending command once the vehicle is stopped."""
    if v["bloqueioPendente"] and v["velocidade"] == 0:
        v["releCortado"] = v["bloqueioPendente"] == "BLOQUEAR"
        v["bloqueioPendente"] = None
        v["desde"] = time.time()


def publico(v):
    executar(v)
    saida = {k: x for k, x in v.items() if k not in ("visto", "desde")}
    saida["vistoHumano"] = ha(v["visto"])
    saida["desde"] = time.strftime("%Y-%m-%dT%H:%M:%S", time.localtime(v["desde"]))
    return saida


class Servidor(BaseHTTPRequestHandler):
    def responder(self, codigo, corpo):
        dados = json.dumps(corpo).encode()
        self.send_response(codigo)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(dados)))
        self.end_headers()
        self.wfile.write(dados)

    def conta(self):
        token = self.headers.get("Authorization", "").removeprefix("Bearer ")
        return SESSOES.get(token)

    def do_GET(self):
        conta = self.conta()
        if self.path != "/api/veiculos":
            return self.responder(404, {"erro": "caminho desconhecido"})
        if not conta:
            return self.responder(401, {"erro": "sessão inválida"})
        if conta["primeiroAcesso"]:
            return self.responder(403, {"erro": "primeiro acesso: defina a senha no site"})
        self.responder(200, {"veiculos": [publico(VEICULOS[i]) for i in conta["veiculos"]]})

    def do_POST(self):
        try:
            pedido = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.responder(400, {"erro": "JSON inválido"})
        if self.path == "/api/login":
            return self.login(pedido)
        m = re.fullmatch(r"/api/veiculos/(\d+)/comando", self.path)
        conta = self.conta()
        if not m:
            return self.responder(404, {"erro": "caminho desconhecido"})
        if not conta:
            return self.responder(401, {"erro": "sessão inválida"})
        if int(m[1]) not in conta["veiculos"]:
            return self.responder(404, {"erro": "veículo desconhecido"})
        if pedido.get("tipo") not in ("BLOQUEAR", "DESBLOQUEAR"):
            return self.responder(400, {"erro": "comando desconhecido"})
        v = VEICULOS[int(m[1])]
        v["bloqueioPendente"] = pedido["tipo"]
        executar(v)
        self.responder(200, {"bloqueioPendente": v["bloqueioPendente"]})

    def login(self, pedido):
        ident = str(pedido.get("identificador", "")).strip().lower()
        cpf = re.sub(r"\D", "", ident)
        conta = next((c for c in CONTAS if ident == c["email"] or (cpf and cpf == c["cpf"] and "@" not in ident)),
                     None)
        if not conta or pedido.get("senha") != conta["senha"]:
            return self.responder(401, {"erro": "e-mail/CPF ou senha inválidos"})
        if conta["primeiroAcesso"]:
            return self.responder(403, {"erro": "primeiro acesso: defina a senha no site"})
        token = secrets.token_hex(16)
        SESSOES[token] = conta
        self.responder(200, {"token": token})

    def log_message(self, formato, *args):
        pass


if __name__ == "__main__":
    porta = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print(f"BrataVo stand-in on http://localhost:{porta}", flush=True)
    HTTPServer(("localhost", porta), Servidor).serve_forever()
