// Stand-in for the message broker, which routes calls to services on other machines and is not rebuilt here.
// `broker PORT` serves the Broker object on localhost:PORT under the object key Broker, prints its IOR and
// serves one service, echo, which returns the request data and files as they came.
#include <cstdio>
#include <string>
#include <zlib.h>
#include "mb4j.hh"

static std::string crc(const mb4j::Data &d) { char b[9]; snprintf(b, sizeof b, "%08lx", crc32(0, d.get_buffer(), d.length())); return b; }

struct Broker : POA_mb4j::Broker {
  mb4j::Data *call(const char *s, const mb4j::Data &req, const mb4j::FileList &files, char *&mac, mb4j::FileList_out rf) {
    if (std::string(s) != "echo") throw mb4j::Failed(("no service " + std::string(s)).c_str());
    if (*mac) {
      std::string m = crc(req);  // the reply is the request, so its CRC is the same
      if (m != mac) throw mb4j::Failed("MAC check failed");
      CORBA::string_free(mac);
      mac = CORBA::string_dup(m.c_str());
    }
    rf = new mb4j::FileList(files);
    return new mb4j::Data(req);
  }
};

int main(int argc, char **argv) {
  std::string ep = "giop:tcp:localhost:" + std::string(argc > 1 ? argv[1] : "2809");
  const char *v[] = {"broker", "-ORBendPoint", ep.c_str()};
  int n = 3;
  CORBA::ORB_var orb = CORBA::ORB_init(n, (char **)v);
  PortableServer::POA_var poa = PortableServer::POA::_narrow(CORBA::Object_var(orb->resolve_initial_references("omniINSPOA")));
  PortableServer::ObjectId_var id = PortableServer::string_to_ObjectId("Broker");
  Broker b;
  poa->activate_object_with_id(id, &b);
  poa->the_POAManager()->activate();
  CORBA::String_var ior = orb->object_to_string(CORBA::Object_var(poa->id_to_reference(id)));
  printf("%s\n", (const char *)ior);
  fflush(stdout);
  orb->run();
}
