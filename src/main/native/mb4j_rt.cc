// mb4j_rt: the native runtime behind mb4j.CMyPkg (message package) and mb4j.COrbCli (CORBA client).
#include <jni.h>
#include <cstdio>
#include <cstdlib>
#include <cstring>
#include <fstream>
#include <string>
#include <vector>
#include <libxml/parser.h>
#include <zlib.h>
#include "mb4j.hh"
using std::string;

#define J(r, c, m, ...) extern "C" JNIEXPORT r JNICALL Java_mb4j_##c##_##m(JNIEnv *e, jclass, jbyteArray h, ##__VA_ARGS__)
typedef jbyteArray A;

struct Fld { string k; char t; string v; };  // key GROUP.name, type (s i l d t), value as text
struct Pkg { std::vector<Fld> f; std::vector<string> files; };

static string S(JNIEnv *e, A a) { string s(e->GetArrayLength(a), 0); e->GetByteArrayRegion(a, 0, s.size(), (jbyte *)&s[0]); return s; }
static A B(JNIEnv *e, const string &s) { A a = e->NewByteArray(s.size()); e->SetByteArrayRegion(a, 0, s.size(), (const jbyte *)s.data()); return a; }
template <class T> static T *P(JNIEnv *e, A h) { T *p; e->GetByteArrayRegion(h, 0, sizeof p, (jbyte *)&p); return p; }
template <class T> static A H(JNIEnv *e, T *p) { return B(e, string((char *)&p, sizeof p)); }

static void put(Pkg *p, const string &k, char t, const string &v) {
  for (Fld &f : p->f) if (f.k == k) { f.t = t; f.v = v; return; }
  p->f.push_back({k, t, v});
}
static string key(JNIEnv *e, A g, A n) { return S(e, g) + "." + S(e, n); }
static const Fld *find(JNIEnv *e, A h, A g, A n) {
  string k = key(e, g, n);
  for (const Fld &f : P<Pkg>(e, h)->f) if (f.k == k) return &f;
  return 0;
}
static jlong num(JNIEnv *e, A h, A g, A n) {
  const Fld *f = find(e, h, g, n);
  return !f ? 0 : f->t == 'd' ? (jlong)strtod(f->v.c_str(), 0) : strtoll(f->v.c_str(), 0, 10);
}
static const string HEAD = "mb4j1\n";  // first line of a packed package
static string pack(Pkg *p) {
  string s = HEAD;
  char b[64];
  for (Fld &f : p->f) { snprintf(b, sizeof b, "%c %zu %zu\n", f.t, f.k.size(), f.v.size()); s += b + f.k + f.v; }
  return s;
}
static int unpack(Pkg *p, const string &s) {
  if (s.compare(0, HEAD.size(), HEAD)) return -1;
  std::vector<Fld> v;
  for (size_t i = HEAD.size(), kn, vn; i < s.size(); i += kn + vn) {
    char t; int u;
    if (sscanf(s.c_str() + i, "%c %zu %zu%n", &t, &kn, &vn, &u) != 3 || s[i += u] != '\n' || !strchr("sildt", t) || s.size() - ++i < kn + vn)
      return -1;
    v.push_back({s.substr(i, kn), t, s.substr(i + kn, vn)});
  }
  p->f = v;
  return 0;
}

extern "C" JNIEXPORT A JNICALL Java_mb4j_CMyPkg_mpnew(JNIEnv *e, jclass) { return H(e, new Pkg); }
J(void, CMyPkg, mpfree) { delete P<Pkg>(e, h); }
J(void, CMyPkg, mpclr) { *P<Pkg>(e, h) = Pkg(); }
J(A, CMyPkg, pack) { return B(e, pack(P<Pkg>(e, h))); }
J(jint, CMyPkg, unpack, A d) { return unpack(P<Pkg>(e, h), S(e, d)); }

J(A, CMyPkg, parse, A x) {
  string d = S(e, x), err;
  Pkg *p = P<Pkg>(e, h);
  xmlDocPtr doc = xmlReadMemory(d.data(), d.size(), 0, 0, XML_PARSE_NOERROR | XML_PARSE_NOWARNING);
  if (!doc) return B(e, "malformed XML: " + string(xmlGetLastError() ? xmlGetLastError()->message : ""));
  for (xmlNodePtr g = xmlDocGetRootElement(doc)->children; g && err.empty(); g = g->next)
    for (xmlNodePtr n = g->children; n && err.empty(); n = n->next) {
      if (n->type != XML_ELEMENT_NODE) continue;
      xmlChar *t = xmlGetProp(n, (const xmlChar *)"type"), *v = xmlNodeGetContent(n);
      string ts = t ? (char *)t : "string", k = string((char *)g->name) + "." + (char *)n->name;
      const char *types[] = {"short", "int", "long", "double", "string"};
      int i = 0;
      while (i < 5 && ts != types[i]) i++;
      if (i < 5) put(p, k, "sildt"[i], (char *)v);
      else err = "unknown type " + ts + " of " + k;
      xmlFree(t); xmlFree(v);
    }
  xmlFreeDoc(doc);
  return B(e, err);
}

J(void, CMyPkg, print) {
  Pkg *p = P<Pkg>(e, h);
  for (Fld &f : p->f) printf("%s = %s\n", f.k.c_str(), f.v.c_str());
  for (string &f : p->files) printf("%s\n", f.c_str());
  fflush(stdout);
}

#define ADD(m, T, t, fmt) J(jint, CMyPkg, m, A g, A n, T v) { \
  char b[32]; snprintf(b, sizeof b, fmt, v); put(P<Pkg>(e, h), key(e, g, n), t, b); return 0; }
ADD(addShort, jshort, 's', "%d")
ADD(addInt, jint, 'i', "%d")
ADD(addLong, jlong, 'l', "%ld")
ADD(addDouble, jdouble, 'd', "%.17g")
J(jint, CMyPkg, addString, A g, A n, A v) { put(P<Pkg>(e, h), key(e, g, n), 't', S(e, v)); return 0; }
J(jint, CMyPkg, addFile, A v) { P<Pkg>(e, h)->files.push_back(S(e, v)); return 0; }

J(jshort, CMyPkg, getShort, A g, A n) { return num(e, h, g, n); }
J(jint, CMyPkg, getInt, A g, A n) { return num(e, h, g, n); }
J(jlong, CMyPkg, getLong, A g, A n) { return num(e, h, g, n); }
J(jdouble, CMyPkg, getDouble, A g, A n) { const Fld *f = find(e, h, g, n); return f ? strtod(f->v.c_str(), 0) : 0; }
J(A, CMyPkg, getString, A g, A n) { const Fld *f = find(e, h, g, n); return B(e, f ? f->v : ""); }

J(jint, CMyPkg, getFileNum) { return P<Pkg>(e, h)->files.size(); }
J(A, CMyPkg, getFile, jint i) { return B(e, P<Pkg>(e, h)->files[i]); }
J(jint, CMyPkg, getFldNum) { return P<Pkg>(e, h)->f.size(); }
J(A, CMyPkg, getFldKey, jint i) { return B(e, P<Pkg>(e, h)->f[i].k); }

struct Cli { mb4j::Broker_var b; bool mac = false; string dir, conf, err; };  // COrbCli's handle
static CORBA::ORB_var orb;

static string crc(const string &d) { char b[9]; snprintf(b, sizeof b, "%08lx", crc32(0, (const Bytef *)d.data(), d.size())); return b; }
static int fail(Cli *c, const string &m) { c->err = m; return -1; }
static int attach(Cli *c, const string &ref) {
  try {
    if (CORBA::is_nil(orb)) {
      const char *v[] = {"mb4j", "-ORBconfigFile", c->conf.c_str()};
      int n = c->conf.empty() ? 1 : 3;
      orb = CORBA::ORB_init(n, (char **)v);
    }
    c->b = mb4j::Broker::_narrow(CORBA::Object_var(orb->string_to_object(ref.c_str())));
    if (CORBA::is_nil(c->b) || c->b->_non_existent()) return fail(c, "no broker at " + ref);
    return 0;
  } catch (CORBA::Exception &x) { c->b = mb4j::Broker::_nil(); return fail(c, x._name()); }
}

extern "C" JNIEXPORT A JNICALL Java_mb4j_COrbCli_mcnew(JNIEnv *e, jclass) { return H(e, new Cli); }
J(void, COrbCli, mcfree) { delete P<Cli>(e, h); }
J(void, COrbCli, setMacOn) { P<Cli>(e, h)->mac = true; }
J(void, COrbCli, setMacOff) { P<Cli>(e, h)->mac = false; }
J(void, COrbCli, setFileDir, A d) { P<Cli>(e, h)->dir = S(e, d); }
J(void, COrbCli, setConfFile, A f) { P<Cli>(e, h)->conf = S(e, f); }
J(jint, COrbCli, connect, A a) { return attach(P<Cli>(e, h), "corbaloc::" + S(e, a) + "/Broker"); }
J(jint, COrbCli, connectIOR, A a) { return attach(P<Cli>(e, h), S(e, a)); }
J(A, COrbCli, getErrMsg) { return B(e, P<Cli>(e, h)->err); }

J(jint, COrbCli, call, A sv, A rq, A rs, jlong to) {
  Cli *c = P<Cli>(e, h);
  Pkg *q = P<Pkg>(e, rq), *r = P<Pkg>(e, rs);
  if (CORBA::is_nil(c->b)) return fail(c, "not connected");
  string d = pack(q);
  mb4j::FileList fl;
  fl.length(q->files.size());
  for (size_t i = 0; i < q->files.size(); i++) {
    string &p = q->files[i];
    std::ifstream in(p, std::ios::binary);
    if (!in) return fail(c, "cannot read " + p);
    string s((std::istreambuf_iterator<char>(in)), {});
    fl[i].name = p.substr(p.rfind('/') + 1).c_str();
    fl[i].body.length(s.size());
    memcpy(fl[i].body.get_buffer(), s.data(), s.size());
  }
  try {
    omniORB::setClientCallTimeout(c->b, to);
    CORBA::String_var mac = c->mac ? crc(d).c_str() : "";
    mb4j::FileList_var rf;
    mb4j::Data_var o = c->b->call(S(e, sv).c_str(), mb4j::Data(d.size(), d.size(), (CORBA::Octet *)&d[0]), fl, mac.inout(), rf.out());
    string od((const char *)o->get_buffer(), o->length());
    if (c->mac && crc(od) != (const char *)mac) return fail(c, "MAC check failed");
    *r = Pkg();
    if (unpack(r, od)) return fail(c, "reply is not a package");
    for (CORBA::ULong i = 0; i < rf->length(); i++) {
      string p = (c->dir.empty() ? "." : c->dir) + "/" + (const char *)rf[i].name;
      std::ofstream out(p, std::ios::binary);
      if (!out.write((const char *)rf[i].body.get_buffer(), rf[i].body.length())) return fail(c, "cannot write " + p);
      r->files.push_back(p);
    }
    return 0;
  } catch (mb4j::Failed &f) { return fail(c, (const char *)f.reason); }
  catch (CORBA::Exception &x) { return fail(c, x._name()); }
}
