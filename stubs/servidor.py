#!/usr/bin/env python3
"""Stand-in backend for the Relevo agent (a plain replacement, not the real server).

It answers every endpoint net.BackendClient calls, from what the devices send and what it
stores in memory: tickets become a deviceId and token, each device keeps its state (marca,
pantalla, horario, aviso, permite, consentimientos, catalogo, heartbeatIntervalSec) and a
command queue handed out in the heartbeat, and it records acks, results, inventory, attempts,
usage, journal, consent withdrawals and rights requests.

Start:  python3 stubs/servidor.py [--puerto 8787] [--boleto B1 ...] [--logo logo.png]
                                   [--apk agente.apk --apk-version 103]
It prints "escuchando en http://127.0.0.1:PORT" once ready (--puerto 0 picks a free port).

Admin endpoints, for a person or a test (deviceId defaults to the last enrolled device):
  POST /admin/boleto   {"boleto": "B2"}                   -> issues a ticket (random if absent)
  POST /admin/comando  {"deviceId", "type", "payload"}    -> queues a command, {"commandId"}
  POST /admin/estado   {"deviceId", "marca": {...}, ...}  -> merges fields into the device state
  GET  /admin/estado?deviceId=..&quien=..&motivo=..       -> the whole device record; with quien,
                                                             the read is logged as a consulta
"""
import argparse
import hashlib
import json
import secrets
import sys
import threading
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

# Campos del estado que viajan en el registro y en cada latido.
CAMPOS_ESTADO = ("marca", "pantalla", "horario", "aviso", "permite", "consentimientos",
                 "asignacion", "heartbeatIntervalSec")
TIPOS = {"LOCK", "UNLOCK", "PING", "BEEP", "BEEP_STOP", "AVISO", "BORRAR", "APP_POLICY",
         "LOCATE", "FRP_SET", "RETIRAR"}
# Finalidad de Mis datos -> clave del objeto consentimientos del latido.
FINALIDADES = {"USO_APPS": "usoApps", "UBICACION": "ubicacion", "ALOJAMIENTO_FUERA": "alojamientoFuera"}
PLAZOS_DIAS = {"ACCESO": 30, "RECTIFICACION": 15, "OPOSICION": 15, "SUPRESION": 15}

cerrojo = threading.Lock()
boletos = {}        # boleto -> deviceId que lo usó (None si sigue libre)
dispositivos = {}   # deviceId -> registro del equipo
tokens = {}         # token -> deviceId
comandos = {}       # commandId -> comando
ultimo = {"deviceId": None}
config = {}


def ahora():
    return datetime.now(timezone.utc).replace(microsecond=0)


def iso(t=None):
    return (t or ahora()).isoformat().replace("+00:00", "Z")


def huella(valor):
    return hashlib.sha256(json.dumps(valor, sort_keys=True).encode()).hexdigest()[:16]


def nuevo_dispositivo(device_id, props, fcm, politica):
    return {
        "deviceId": device_id, "registradoAt": iso(), "props": props, "fcmToken": fcm,
        "politicaInicial": politica, "estado": {}, "comandos": [], "latidos": 0,
        "ultimoLatido": None, "inventario": None, "intentos": [], "uso": [], "diario": [],
        "retiros": [], "derechos": [], "consultas": [], "consentimientosRegistro": {},
    }


def estado_publico(d):
    """Campos de estado para el registro y el latido, con la huella del catálogo y del logo."""
    e = d["estado"]
    out = {k: e[k] for k in CAMPOS_ESTADO if k in e}
    if "marca" in out and config.get("logo") is not None:
        out["marca"] = dict(out["marca"], logoSha256=hashlib.sha256(config["logo"]).hexdigest())
    if "catalogo" in e:
        out["catalogoHuella"] = huella(e["catalogo"])
    return out


def uso_semana(d):
    """Aplana las subidas de uso en entradas {dia, paquete, categoria, segundos}."""
    entradas = []
    for subida in d["uso"]:
        for asignacion in subida.get("asignaciones", []):
            for app in asignacion.get("apps", []):
                entradas.append({"dia": subida.get("dia"), "paquete": app.get("paquete"),
                                 "categoria": app.get("categoria"), "segundos": app.get("segundos", 0)})
    return entradas


def resultado_ubicacion(r):
    """Resultado de un LOCATE con los códigos que muestra Mis datos."""
    if r is None:
        return "EN_CAMINO"
    if r.get("ok") and r.get("location"):
        return "OBTENIDA"
    return {"fuera_de_jornada": "FUERA_DE_JORNADA", "sin_consentimiento": "SIN_CONSENTIMIENTO",
            "sin_aviso": "SIN_CONSENTIMIENTO"}.get(r.get("error"), "SIN_FIX" if r.get("ok") else "FALLO")


def mis_datos(d):
    e = d["estado"]
    props = d.get("props") or {}
    marca = e.get("marca") or {}
    consentimientos = e.get("consentimientos") or {}
    permisos = []
    for finalidad, clave in FINALIDADES.items():
        if clave in consentimientos:
            registro = d["consentimientosRegistro"].get(finalidad, {})
            permisos.append({"finalidad": finalidad, "otorgado": consentimientos[clave] is True,
                             "revocable": True, "origen": registro.get("origen", "EMPRESA"),
                             "registradoAt": registro.get("at")})
    pedidos = []
    for c in d["comandos"]:
        if c["type"] == "LOCATE":
            p = c.get("payload") or {}
            r = c.get("resultado")
            pedidos.append({"cuando": c["creadoAt"], "porQuien": p.get("pedidoPor"),
                            "motivo": p.get("motivo"),
                            "resultado": resultado_ubicacion(r)})
    politica = next((c.get("payload") or {} for c in reversed(d["comandos"]) if c["type"] == "APP_POLICY"), None)
    out = {
        "empresa": {"nombre": marca.get("nombreVisible")} if marca.get("nombreVisible") else None,
        "empleado": e.get("empleado"),
        "equipo": {"fabricante": props.get("fabricante"),
                   "modelo": props.get("modelo"), "desde": d["registradoAt"]},
        "seRegistra": e.get("permite"),
        "horario": e.get("horario"),
        "usoSemana": uso_semana(d),
        "pedidosUbicacion": list(reversed(pedidos)),
        "consultas": list(reversed(d["consultas"])),
        "consentimientos": permisos,
        "derechos": {"solicitudes": d["derechos"], "plazosDias": PLAZOS_DIAS},
        "aviso": d.get("avisoConfirmado"),
    }
    if politica is not None:
        out["politicas"] = {"bloquear": [{"paquete": p} for p in politica.get("bloquear", [])],
                            "bloquearEn": politica.get("horario", "JORNADA"),
                            "soloPreinstaladas": politica.get("soloPreinstaladas") is True}
    return {k: v for k, v in out.items() if v is not None}


def encolar(d, tipo, payload):
    cid = "cmd-" + secrets.token_hex(6)
    c = {"commandId": cid, "deviceId": d["deviceId"], "type": tipo, "payload": payload,
         "creadoAt": iso(), "estado": "PENDIENTE", "acks": [], "resultado": None}
    comandos[cid] = c
    d["comandos"].append(c)
    return c


class Manejador(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("servidor: " + (fmt % args) + "\n")

    def responder(self, estado, cuerpo=None, binario=None, tipo="application/json"):
        datos = binario if binario is not None else json.dumps(cuerpo if cuerpo is not None else {}).encode()
        self.send_response(estado)
        self.send_header("Content-Type", tipo)
        self.send_header("Content-Length", str(len(datos)))
        self.end_headers()
        self.wfile.write(datos)

    def leer(self):
        largo = int(self.headers.get("Content-Length") or 0)
        if not largo:
            return {}
        try:
            return json.loads(self.rfile.read(largo) or b"{}")
        except ValueError:
            return None

    def dispositivo(self):
        auth = self.headers.get("Authorization", "")
        token = auth[7:] if auth.startswith("Bearer ") else None
        return dispositivos.get(tokens.get(token))

    def do_GET(self):
        self.atender("GET")

    def do_POST(self):
        self.atender("POST")

    def atender(self, metodo):
        url = urlparse(self.path)
        partes = [unquote(p) for p in url.path.strip("/").split("/")]
        cuerpo = self.leer() if metodo == "POST" else {}
        if cuerpo is None:
            return self.responder(400, {"error": "json_invalido"})
        with cerrojo:
            if partes[0] == "admin":
                return self.admin(metodo, partes[1:], cuerpo, parse_qs(url.query))
            if partes == ["api", "registro"] and metodo == "POST":
                return self.registro(cuerpo)
            d = self.dispositivo()
            if d is None:
                return self.responder(401, {"error": "credencial_invalida"})
            self.api(metodo, partes[1:], cuerpo, d)

    def registro(self, cuerpo):
        boleto = cuerpo.get("boleto")
        if boleto not in boletos:
            return self.responder(401, {"error": "boleto_invalido"})
        if boletos[boleto] is not None:
            return self.responder(401, {"error": "boleto_usado"})
        device_id = "dev-" + secrets.token_hex(4)
        token = secrets.token_urlsafe(24)
        boletos[boleto] = device_id
        d = nuevo_dispositivo(device_id, cuerpo.get("props"), cuerpo.get("fcmToken"), cuerpo.get("politica"))
        d["estado"] = json.loads(json.dumps(config.get("estadoInicial", {})))
        dispositivos[device_id] = d
        tokens[token] = device_id
        ultimo["deviceId"] = device_id
        self.responder(200, dict(estado_publico(d), deviceId=device_id, deviceToken=token))

    def api(self, metodo, ruta, cuerpo, d):
        if ruta == ["latido"] and metodo == "POST":
            d["latidos"] += 1
            d["ultimoLatido"] = cuerpo
            if cuerpo.get("fcmToken"):
                d["fcmToken"] = cuerpo["fcmToken"]
            if cuerpo.get("avisoConfirmado"):
                d["avisoConfirmado"] = {"version": cuerpo["avisoConfirmado"].get("version"),
                                        "confirmadoAt": cuerpo["avisoConfirmado"].get("at")}
            respuesta = estado_publico(d)
            inventario = d["inventario"]
            if inventario is None or inventario.get("huella") != cuerpo.get("inventarioHuella"):
                respuesta["pedir"] = {"inventario": True}
            entregar = [c for c in d["comandos"] if c["estado"] == "PENDIENTE"]
            for c in entregar:
                c["estado"] = "ENTREGADO"
            respuesta["commands"] = [{"type": c["type"], "commandId": c["commandId"],
                                      "payload": c["payload"]} for c in entregar]
            if config.get("apk") is not None:
                respuesta["agentUpdate"] = {"versionCode": config["apkVersion"], "versionName": str(config["apkVersion"]),
                                            "sizeBytes": len(config["apk"]),
                                            "sha256": hashlib.sha256(config["apk"]).hexdigest()}
            return self.responder(200, respuesta)
        if ruta[:1] == ["comandos"] and len(ruta) >= 2:
            c = comandos.get(ruta[1])
            if c is None or c["deviceId"] != d["deviceId"]:
                return self.responder(404, {"error": "comando_desconocido"})
            if len(ruta) == 2 and metodo == "GET":
                return self.responder(200, {"type": c["type"], "payload": c["payload"],
                                            "vigente": c["estado"] != "HECHO"})
            if ruta[2:] == ["ack"] and metodo == "POST":
                c["acks"].append(dict(cuerpo, at=iso()))
                return self.responder(200, {})
            if ruta[2:] == ["resultado"] and metodo == "POST":
                c["resultado"] = dict(cuerpo, at=iso())
                c["estado"] = "HECHO"
                return self.responder(200, {})
        if ruta == ["catalogo"] and metodo == "GET":
            catalogo = d["estado"].get("catalogo")
            if catalogo is None:
                return self.responder(404, {"error": "sin_catalogo"})
            return self.responder(200, {"huella": huella(catalogo), "apps": catalogo})
        if ruta == ["inventario"] and metodo == "POST":
            d["inventario"] = cuerpo
            return self.responder(200, {"recibidas": len(cuerpo.get("apps", []))})
        if ruta in (["intentos"], ["diario"]) and metodo == "POST":
            lista = cuerpo.get("intentos" if ruta == ["intentos"] else "entradas", [])
            d[ruta[0]].extend(lista)
            return self.responder(200, {"recibidas": len(lista)})
        if ruta == ["uso"] and metodo == "POST":
            d["uso"] = [u for u in d["uso"] if u.get("dia") != cuerpo.get("dia")] + [cuerpo]
            return self.responder(200, {})
        if ruta[:1] == ["consentimientos"] and ruta[2:] == ["retiro"] and metodo == "POST":
            finalidad = ruta[1]
            if finalidad not in FINALIDADES:
                return self.responder(404, {"error": "finalidad_desconocida"})
            d["retiros"].append({"finalidad": finalidad, "at": iso()})
            d["consentimientosRegistro"][finalidad] = {"origen": "EMPLEADO", "at": iso()}
            e = d["estado"]
            e.setdefault("consentimientos", {})[FINALIDADES[finalidad]] = False
            permite = e.setdefault("permite", {"uso": False, "ubicacion": False})
            if finalidad in ("USO_APPS", "ALOJAMIENTO_FUERA"):
                permite["uso"] = False
            if finalidad in ("UBICACION", "ALOJAMIENTO_FUERA"):
                permite["ubicacion"] = False
            return self.responder(200, {})
        if ruta == ["mis-datos"] and metodo == "GET":
            return self.responder(200, mis_datos(d))
        if ruta == ["derechos"] and metodo == "POST":
            tipo = cuerpo.get("tipo")
            if tipo not in PLAZOS_DIAS:
                return self.responder(400, {"error": "tipo_invalido"})
            solicitud = {"tipo": tipo, "texto": cuerpo.get("texto"), "creadaAt": iso(), "estado": "PENDIENTE",
                         "venceAt": iso(ahora() + timedelta(days=PLAZOS_DIAS[tipo]))}
            d["derechos"].append(solicitud)
            return self.responder(200, solicitud)
        if ruta == ["logo"] and metodo == "GET" and config.get("logo") is not None:
            return self.responder(200, binario=config["logo"], tipo="image/png")
        if ruta == ["agente"] and metodo == "GET" and config.get("apk") is not None:
            return self.responder(200, binario=config["apk"], tipo="application/vnd.android.package-archive")
        self.responder(404, {"error": "no_encontrado"})

    def admin(self, metodo, ruta, cuerpo, consulta):
        if ruta == ["boleto"] and metodo == "POST":
            boleto = cuerpo.get("boleto") or secrets.token_hex(4)
            boletos.setdefault(boleto, None)
            return self.responder(200, {"boleto": boleto})
        device_id = cuerpo.get("deviceId") or (consulta.get("deviceId") or [ultimo["deviceId"]])[0]
        d = dispositivos.get(device_id)
        if d is None:
            return self.responder(404, {"error": "dispositivo_desconocido"})
        if ruta == ["comando"] and metodo == "POST":
            if cuerpo.get("type") not in TIPOS:
                return self.responder(400, {"error": "tipo_invalido"})
            return self.responder(200, {"commandId": encolar(d, cuerpo["type"], cuerpo.get("payload"))["commandId"]})
        if ruta == ["estado"] and metodo == "POST":
            d["estado"].update({k: v for k, v in cuerpo.items() if k != "deviceId"})
            return self.responder(200, d["estado"])
        if ruta == ["estado"] and metodo == "GET":
            if consulta.get("quien"):
                d["consultas"].append({"cuando": iso(), "quien": consulta["quien"][0],
                                       "que": "Consultó el estado del equipo",
                                       "motivo": (consulta.get("motivo") or [None])[0]})
            return self.responder(200, d)
        self.responder(404, {"error": "no_encontrado"})


def main():
    p = argparse.ArgumentParser(description="Backend de reemplazo para el agente Relevo")
    p.add_argument("--puerto", type=int, default=8787)
    p.add_argument("--boleto", action="append", default=[])
    p.add_argument("--estado", help="JSON con el estado inicial de cada equipo nuevo")
    p.add_argument("--logo")
    p.add_argument("--apk")
    p.add_argument("--apk-version", type=int, default=0)
    a = p.parse_args()
    for b in a.boleto:
        boletos[b] = None
    if a.estado:
        with open(a.estado) as f:
            config["estadoInicial"] = json.load(f)
    for clave, ruta in (("logo", a.logo), ("apk", a.apk)):
        if ruta:
            with open(ruta, "rb") as f:
                config[clave] = f.read()
    config["apkVersion"] = a.apk_version
    servidor = ThreadingHTTPServer(("127.0.0.1", a.puerto), Manejador)
    print("escuchando en http://127.0.0.1:%d" % servidor.server_address[1], flush=True)
    servidor.serve_forever()


if __name__ == "__main__":
    main()
