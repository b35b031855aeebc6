"""Servidor web local do Ekinon OS: ordens de serviço, cadastros, anexos, sugestões e backups.

O MainActivity chama start(pasta_de_dados, porta) e mostra as páginas em http://127.0.0.1:porta/.
"""
import csv
import html
import io
import json
import mimetypes
import os
import re
import shutil
import sqlite3
import threading
import uuid
import zipfile
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

DATA = None      # pasta de dados (files/dados do app)
_server = None

SCHEMA = """
CREATE TABLE IF NOT EXISTS clientes (id INTEGER PRIMARY KEY, nome TEXT NOT NULL, telefone TEXT);
CREATE TABLE IF NOT EXISTS ordens (numero INTEGER PRIMARY KEY, cliente_id INTEGER NOT NULL,
    aparelho TEXT, defeito TEXT, data TEXT);
CREATE TABLE IF NOT EXISTS sugestoes (uid TEXT PRIMARY KEY, texto TEXT, updated_at TEXT,
    enviada INTEGER NOT NULL DEFAULT 0, resposta TEXT);
CREATE TABLE IF NOT EXISTS config (chave TEXT PRIMARY KEY, valor TEXT);
"""


def start(data_dir, port):
    """Abre os dados em data_dir e serve em 127.0.0.1:port numa thread; volta logo se já roda."""
    global DATA, _server
    DATA = data_dir
    for sub in ('uploads/incoming', 'backups'):
        os.makedirs(os.path.join(DATA, sub), exist_ok=True)
    with db() as con:
        con.executescript(SCHEMA)
    if _server is None:
        _server = ThreadingHTTPServer(('127.0.0.1', int(port)), Handler)
        threading.Thread(target=_server.serve_forever, daemon=True).start()


def db():
    return sqlite3.connect(os.path.join(DATA, 'ekinon.db'))


def company_name():
    if DATA is None:
        return ''
    with db() as con:
        return empresa(con)


def empresa(con):
    row = con.execute("SELECT valor FROM config WHERE chave = ?", ('empresa',)).fetchone()
    return row[0] if row else ''


def uploads(*parts):
    return os.path.join(DATA, 'uploads', *parts)


def safe_name(name):
    if not name or '/' in name or '..' in name:
        raise ValueError('Nome de arquivo inválido.')
    return name


def esc(value):
    return html.escape(str(value if value is not None else ''))


def page(title, body):
    nav = ' | '.join('<a href="%s">%s</a>' % link for link in (
        ('/', 'Ordens'), ('/cadastros', 'Cadastros'), ('/receber', 'Receber'),
        ('/sugestoes', 'Sugestões'), ('/backups', 'Backups'), ('/sobre', 'Sobre')))
    return ('<!doctype html><html lang="pt-BR"><head><meta charset="utf-8">'
            '<meta name="viewport" content="width=device-width, initial-scale=1">'
            '<title>%s</title></head><body><nav>%s</nav><h1>%s</h1>%s'
            '<script>document.querySelectorAll("form").forEach(function(f){'
            'f.addEventListener("input",function(){window.tecosDirty=true});'
            'f.addEventListener("submit",function(){window.tecosDirty=false})});</script>'
            '</body></html>') % (esc(title), nav, esc(title), body)


# Cada OS com o nome do cliente: numero, cliente, aparelho, defeito, data.
ORDENS = ("SELECT o.numero, c.nome, o.aparelho, o.defeito, o.data FROM ordens o "
          "JOIN clientes c ON c.id = o.cliente_id")


def ordem(con, numero):
    row = con.execute(ORDENS + " WHERE o.numero = ?", (numero,)).fetchone()
    if row is None:
        raise LookupError('OS %s não encontrada.' % numero)
    return row


def opcoes_os(con):
    return ''.join('<option value="%d">OS %d - %s</option>' % (n, n, esc(c))
                   for n, c, *_ in con.execute(ORDENS + " ORDER BY o.numero DESC"))


def backup_zip():
    """Compacta o banco e os anexos em backups/backup-<data-hora>.zip."""
    path = os.path.join(DATA, 'backups', datetime.now().strftime('backup-%Y%m%d-%H%M%S.zip'))
    with zipfile.ZipFile(path, 'w', zipfile.ZIP_DEFLATED) as z:
        z.write(os.path.join(DATA, 'ekinon.db'), 'ekinon.db')
        for folder, _, files in os.walk(uploads()):
            for f in files:
                full = os.path.join(folder, f)
                z.write(full, os.path.relpath(full, DATA))
    return path


class Handler(BaseHTTPRequestHandler):

    def log_message(self, *args):
        pass

    def send(self, code, body, ctype='text/html; charset=utf-8', filename=None):
        data = body.encode('utf-8') if isinstance(body, str) else body
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        if filename:
            self.send_header('Content-Disposition', 'attachment; filename="%s"' % filename)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def redirect(self, location):
        self.send_response(303)
        self.send_header('Location', location)
        self.send_header('Content-Length', '0')
        self.end_headers()

    def body(self):
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def form(self):
        return {k: v[0] for k, v in parse_qs(self.body().decode('utf-8')).items()}

    def do_GET(self):
        self.dispatch('GET')

    def do_POST(self):
        self.dispatch('POST')

    def dispatch(self, method):
        url = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            for m, pattern, fn in ROUTES:
                match = re.fullmatch(pattern, url.path)
                if m == method and match:
                    with db() as con:
                        return fn(self, con, *match.groups())
            self.send(404, page('Não encontrado', '<p>Página não encontrada.</p>'))
        except ValueError as e:
            self.send(400, page('Dados inválidos', '<p>%s</p>' % esc(e)))
        except LookupError as e:
            self.send(404, page('Não encontrado', '<p>%s</p>' % esc(e)))

    # ---------- Ordens de serviço ----------

    def inicio(self, con):
        linhas = ''.join('<tr><td><a href="/os/%d">%d</a></td><td>%s</td><td>%s</td><td>%s</td></tr>'
                         % (n, n, esc(c), esc(a), esc(d))
                         for n, c, a, _, d in con.execute(ORDENS + " ORDER BY o.numero DESC"))
        clientes = ''.join('<option value="%d">%s</option>' % (i, esc(n)) for i, n in con.execute(
            "SELECT id, nome FROM clientes ORDER BY nome"))
        self.send(200, page('Ordens de serviço',
                            '<table><tr><th>Número</th><th>Cliente</th><th>Aparelho</th><th>Data</th></tr>'
                            '%s</table><p><a href="/os/exportar">Exportar ordens (CSV)</a></p>'
                            '<h2>Nova OS</h2><form method="post" action="/os">'
                            '<label>Cliente <select name="cliente" required>%s</select></label> '
                            '<label>Aparelho <input name="aparelho"></label> '
                            '<label>Defeito <input name="defeito"></label> '
                            '<button>Abrir OS</button></form>' % (linhas, clientes)))

    def nova_os(self, con):
        f = self.form()
        cliente = con.execute("SELECT id FROM clientes WHERE id = ?", (f.get('cliente', ''),)).fetchone()
        if cliente is None:
            raise ValueError('Escolha um cliente cadastrado.')
        cur = con.execute("INSERT INTO ordens (cliente_id, aparelho, defeito, data) VALUES (?, ?, ?, ?)",
                          (cliente[0], f.get('aparelho', ''), f.get('defeito', ''),
                           datetime.now().strftime('%d/%m/%Y %H:%M')))
        self.redirect('/os/%d' % cur.lastrowid)

    def folha(self, con, numero):
        n, cliente, aparelho, defeito, data = ordem(con, int(numero))
        resumo = 'OS %d - %s - %s - %s' % (n, cliente, aparelho, defeito)
        pasta = uploads(str(n))
        anexos = ''
        for nome in sorted(os.listdir(pasta)) if os.path.isdir(pasta) else []:
            src = '/os/%d/anexos/%s' % (n, quote(nome))
            tipo = mimetypes.guess_type(nome)[0] or ''
            anexos += ('<li><img src="%s" alt="%s" width="240"></li>' % (src, esc(nome))
                       if tipo.startswith('image/') else '<li><a href="%s">%s</a></li>' % (src, esc(nome)))
        corpo = ('<p>Cliente: %s<br>Aparelho: %s<br>Defeito: %s<br>Data: %s</p>'
                 '<button onclick="window.print()">Imprimir</button> '
                 '<button onclick="AndroidApp.savePdf(document.title)">Salvar PDF</button> '
                 '<button onclick="AndroidApp.sharePdf(document.title)">Compartilhar PDF</button> '
                 '<button onclick="AndroidApp.copyText(%s)">Copiar</button>'
                 '<h2>Anexos</h2><ul>%s</ul>'
                 '<label>Foto <input type="file" accept="image/*" capture></label> '
                 '<label>Vídeo <input type="file" accept="video/*" capture></label> '
                 '<label>Galeria <input type="file" accept="image/*,video/*" multiple></label>'
                 '<script>document.querySelectorAll("input[type=file]").forEach(function(i){'
                 'i.onchange=async function(){for(const f of i.files){await fetch(location.pathname'
                 '+"/anexos?nome="+encodeURIComponent(f.name),{method:"POST",body:f})}location.reload()}});'
                 '</script>') % (esc(cliente), esc(aparelho), esc(defeito), esc(data),
                                 esc(json.dumps(resumo)), anexos)
        self.send(200, page('OS %d' % n, corpo))

    def anexo(self, con, numero, nome):
        ordem(con, int(numero))
        nome = safe_name(unquote(nome))
        path = uploads(numero, nome)
        if not os.path.isfile(path):
            raise LookupError('Anexo não encontrado.')
        with open(path, 'rb') as f:
            self.send(200, f.read(), mimetypes.guess_type(nome)[0] or 'application/octet-stream')

    def enviar_anexo(self, con, numero):
        ordem(con, int(numero))
        nome = safe_name(self.query.get('nome', ''))
        os.makedirs(uploads(numero), exist_ok=True)
        with open(uploads(numero, nome), 'wb') as f:
            f.write(self.body())
        self.send(200, json.dumps({'ok': True}), 'application/json')

    def exportar_os(self, con):
        out = io.StringIO()
        w = csv.writer(out, delimiter=';')
        w.writerow(['numero', 'cliente', 'aparelho', 'defeito', 'data'])
        w.writerows(con.execute(ORDENS + " ORDER BY o.numero"))
        self.send(200, out.getvalue(), 'text/csv', 'ordens.csv')

    # ---------- Cadastros ----------

    def cadastros(self, con):
        linhas = ''.join('<tr><td>%s</td><td>%s</td></tr>' % (esc(n), esc(t)) for n, t in con.execute(
            "SELECT nome, telefone FROM clientes ORDER BY nome"))
        self.send(200, page('Cadastros',
                            '<table><tr><th>Nome</th><th>Telefone</th></tr>%s</table>'
                            '<p><a href="/cadastros/exportar-txt">Exportar clientes (TXT)</a></p>'
                            '<h2>Novo cliente</h2><form method="post" action="/cadastros">'
                            '<label>Nome <input name="nome" required></label> '
                            '<label>Telefone <input name="telefone"></label> '
                            '<button>Salvar</button></form>' % linhas))

    def novo_cliente(self, con):
        f = self.form()
        nome = f.get('nome', '').strip()
        if not nome:
            raise ValueError('Informe o nome do cliente.')
        con.execute("INSERT INTO clientes (nome, telefone) VALUES (?, ?)", (nome, f.get('telefone', '').strip()))
        self.redirect('/cadastros')

    def exportar_clientes(self, con):
        texto = ''.join('%s\t%s\n' % row for row in con.execute(
            "SELECT nome, COALESCE(telefone, '') FROM clientes ORDER BY nome"))
        self.send(200, texto, 'text/plain', 'clientes.txt')

    # ---------- Arquivos recebidos por compartilhamento ----------

    def receber(self, con):
        opcoes = opcoes_os(con)
        itens = ''.join('<li>%s <form method="post" action="/receber"><input type="hidden" name="arquivo" '
                        'value="%s"><select name="os">%s</select> <button>Anexar</button></form></li>'
                        % (esc(f.split('__', 1)[-1]), esc(f), opcoes)
                        for f in sorted(os.listdir(uploads('incoming'))))
        self.send(200, page('Arquivos recebidos', '<ul>%s</ul>' % itens if itens
                            else '<p>Nenhum arquivo recebido.</p>'))

    def anexar_recebido(self, con):
        f = self.form()
        arquivo = safe_name(f.get('arquivo', ''))
        numero = ordem(con, int(f.get('os', '0')))[0]
        origem = uploads('incoming', arquivo)
        if not os.path.isfile(origem):
            raise LookupError('Arquivo não encontrado.')
        os.makedirs(uploads(str(numero)), exist_ok=True)
        shutil.move(origem, uploads(str(numero), arquivo.split('__', 1)[-1]))
        self.redirect('/os/%d' % numero)

    # ---------- Sugestões ----------

    def sugestoes(self, con):
        itens = ''.join('<li>%s — %s%s</li>' % (esc(t), 'enviada' if e else 'pendente',
                                                 '<br>Resposta: %s' % esc(r) if r else '')
                        for t, e, r in con.execute(
                            "SELECT texto, enviada, resposta FROM sugestoes ORDER BY updated_at DESC"))
        self.send(200, page('Sugestões',
                            '<ul>%s</ul><form method="post" action="/sugestoes">'
                            '<textarea name="texto" required></textarea> <button>Salvar</button></form>'
                            '<p><button onclick="AndroidApp.syncSuggestions()">Enviar agora</button></p>'
                            '<script>window.onSuggestionsSynced=function(ok,msg){'
                            'alert(msg||"Sugestões enviadas.");location.reload()};</script>' % itens))

    def nova_sugestao(self, con):
        f = self.form()
        con.execute("INSERT INTO sugestoes (uid, texto, updated_at) VALUES (?, ?, ?) ON CONFLICT(uid) DO "
                    "UPDATE SET texto = excluded.texto, updated_at = excluded.updated_at, enviada = 0",
                    (f.get('uid') or uuid.uuid4().hex, f.get('texto', ''),
                     f.get('updated_at') or datetime.now().isoformat()))
        self.redirect('/sugestoes')

    def sync_pendentes(self, con):
        itens = [{'uid': u, 'texto': t, 'updated_at': a} for u, t, a in con.execute(
            "SELECT uid, texto, updated_at FROM sugestoes WHERE enviada = 0")]
        known = [u for (u,) in con.execute("SELECT uid FROM sugestoes WHERE enviada = 1")]
        self.send(200, json.dumps({'items': itens, 'total': len(itens), 'company': empresa(con),
                                   'known': known}), 'application/json')

    def sync_resultado(self, con):
        r = json.loads(self.body() or b'{}')
        for it in r.get('sent', []):
            con.execute("UPDATE sugestoes SET enviada = 1 WHERE uid = ? AND updated_at = ?",
                        (it.get('uid'), it.get('updated_at')))
        for it in r.get('replies', []):
            con.execute("UPDATE sugestoes SET resposta = ? WHERE uid = ?", (it.get('resposta'), it.get('uid')))
        self.send(200, json.dumps({'ok': True}), 'application/json')

    # ---------- Backups ----------

    def backups(self, con):
        pasta = os.path.join(DATA, 'backups')
        itens = ''.join('<li>%s (%d KB)</li>' % (esc(f), os.path.getsize(os.path.join(pasta, f)) // 1024)
                        for f in sorted(os.listdir(pasta), reverse=True))
        self.send(200, page('Backups', '<p><a href="/backups/completo">Baixar backup</a> | '
                                       '<a href="/backups/completo?share=1">Enviar backup</a></p>'
                                       '<ul>%s</ul>' % (itens or '<li>Nenhuma cópia ainda.</li>')))

    def backup_completo(self, con):
        path = backup_zip()
        with open(path, 'rb') as f:
            self.send(200, f.read(), 'application/zip', os.path.basename(path))

    # ---------- Sobre ----------

    def sobre(self, con):
        self.send(200, page('Sobre',
                            '<p id="info"></p><script>if(window.AndroidApp){var i=JSON.parse(AndroidApp.appInfo());'
                            'function d(ms){return ms>0?new Date(ms).toLocaleDateString("pt-BR"):"-"}'
                            'document.getElementById("info").innerHTML="Versão: "+i.version'
                            '+"<br>Código do aparelho: "+i.device+"<br>Teste até: "+d(i.trialUntil)'
                            '+"<br>Licença até: "+d(i.licenseUntil)+"<br>WhatsApp do fornecedor: "'
                            '+i.vendorWhatsapp}</script>'
                            '<form method="post" action="/sobre"><label>Nome da empresa '
                            '<input name="empresa" value="%s"></label> <button>Salvar</button></form>'
                            % esc(empresa(con))))

    def salvar_sobre(self, con):
        con.execute("INSERT OR REPLACE INTO config (chave, valor) VALUES (?, ?)",
                    ('empresa', self.form().get('empresa', '').strip()))
        self.redirect('/sobre')


ROUTES = [
    ('GET', r'/', Handler.inicio),
    ('POST', r'/os', Handler.nova_os),
    ('GET', r'/os/exportar', Handler.exportar_os),
    ('GET', r'/os/(\d+)', Handler.folha),
    ('GET', r'/os/(\d+)/anexos/([^/]+)', Handler.anexo),
    ('POST', r'/os/(\d+)/anexos', Handler.enviar_anexo),
    ('GET', r'/cadastros', Handler.cadastros),
    ('POST', r'/cadastros', Handler.novo_cliente),
    ('GET', r'/cadastros/exportar-txt', Handler.exportar_clientes),
    ('GET', r'/receber', Handler.receber),
    ('POST', r'/receber', Handler.anexar_recebido),
    ('GET', r'/sugestoes', Handler.sugestoes),
    ('POST', r'/sugestoes', Handler.nova_sugestao),
    ('GET', r'/sync/sugestoes', Handler.sync_pendentes),
    ('POST', r'/sync/sugestoes/resultado', Handler.sync_resultado),
    ('GET', r'/backups', Handler.backups),
    ('GET', r'/backups/completo', Handler.backup_completo),
    ('GET', r'/sobre', Handler.sobre),
    ('POST', r'/sobre', Handler.salvar_sobre),
]
