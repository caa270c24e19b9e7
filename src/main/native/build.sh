set -e
# Run by mvn: builds the runtime target/libmb4j_rt.so and the stand-in broker target/broker.
# $1: target dir, $2: the JDK's home (its include/ headers)
omniidl -bcxx -C"$1" src/main/idl/mb4j.idl
F="-O2 -fPIC -I$1 $(pkg-config --cflags --libs omniORB4 libxml-2.0 zlib)"
g++ -shared -o "$1/libmb4j_rt.so" src/main/native/mb4j_rt.cc "$1/mb4jSK.cc" -I"$2/include" -I"$2/include/linux" $F
g++ -o "$1/broker" stubs/broker.cc "$1/mb4jSK.cc" $F
