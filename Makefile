# `make` builds; `make test` runs the tests too.
JDK := $(dir $(realpath $(shell which javac)))..
CP := target/classes:/usr/share/java/junit4.jar

all:
	GO111MODULE=off GOPATH=/usr/share/gocode CGO_CFLAGS="-I$(JDK)/include -I$(JDK)/include/linux" \
		go build -buildmode=c-shared -o target/libgojni.so ./stubs/lantern
	javac -d target/classes src/main/java/go/lantern/Lantern.java stubs/go/Seq.java

test: all
	javac -d target/classes -cp $(CP) src/test/java/go/lantern/*.java
	java -Djava.library.path=target -cp $(CP) org.junit.runner.JUnitCore go.lantern.LanternTest
