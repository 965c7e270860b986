// Stand-in for the native library behind Lantern.java, with plain pro and update servers.
package main

/*
#include <jni.h>
#include <string.h>

static JavaVM* vm;

static void keepVM(JNIEnv* e) { (*e)->GetJavaVM(e, &vm); }

static JNIEnv* env() {
	JNIEnv* e;
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void**)&e, NULL);
	return e;
}

static jobject global(jobject o) { JNIEnv* e = env(); return (*e)->NewGlobalRef(e, o); }

// Go hands its strings in with a NUL byte at the end.
static jstring str(_GoString_ s) { JNIEnv* e = env(); return (*e)->NewStringUTF(e, s.p); }

static const char* chars(jstring s) { JNIEnv* e = env(); return (*e)->GetStringUTFChars(e, s, NULL); }

static void release(jstring s, const char* c) { JNIEnv* e = env(); (*e)->ReleaseStringUTFChars(e, s, c); }

static void throw(_GoString_ msg) {
	JNIEnv* e = env();
	(*e)->ThrowNew(e, (*e)->FindClass(e, "java/lang/Exception"), msg.p);
}

static jobject result() {
	JNIEnv* e = env();
	jclass ref = (*e)->FindClass(e, "go/Seq$Ref"), res = (*e)->FindClass(e, "go/lantern/Lantern$StartResult");
	jobject r = (*e)->NewObject(e, ref, (*e)->GetMethodID(e, ref, "<init>", "()V"));
	return global((*e)->NewObject(e, res, (*e)->GetMethodID(e, res, "<init>", "(Lgo/Seq$Ref;)V"), r));
}

// Calls o's method into *r; returns 1, clearing the exception, when it threw.
static int call(jobject o, _GoString_ name, _GoString_ sig, jvalue* a, jvalue* r) {
	JNIEnv* e = env();
	jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), name.p, sig.p);
	switch (strchr(sig.p, ')')[1]) {
	case 'V': (*e)->CallVoidMethodA(e, o, m, a); break;
	case 'J': r->j = (*e)->CallLongMethodA(e, o, m, a); break;
	default: r->l = (*e)->CallObjectMethodA(e, o, m, a);
	}
	jboolean threw = (*e)->ExceptionCheck(e);
	(*e)->ExceptionClear(e);
	return threw;
}
*/
import "C"

import (
	"context"
	"crypto/rand"
	"encoding/hex"
	"errors"
	"io"
	"log"
	"net"
	"net/http"
	"os"
	"strings"
	"sync"
	"sync/atomic"
	"syscall"
	"unsafe"

	"github.com/armon/go-socks5"
	"github.com/elazarl/goproxy"
)

const S = "Ljava/lang/String;"

var (
	mu        sync.Mutex
	started   C.jobject // the one StartResult
	addrs     [2]atomic.Value
	protector atomic.Uintptr
	users     atomic.Int64
)

func main() {}

func jstr(s string) C.jstring { return C.str(s + "\x00") }

func gostr(s C.jstring) string {
	if s == 0 {
		return ""
	}
	c := C.chars(s)
	defer C.release(s, c)
	return C.GoString(c)
}

func throw(err error) { C.throw(err.Error() + "\x00") }

func call(o C.jobject, name, sig string, args ...interface{}) (r C.jvalue, threw bool) {
	a := make([]C.jvalue, len(args)+1)
	for i, x := range args {
		p := unsafe.Pointer(&a[i])
		switch v := x.(type) {
		case string:
			*(*C.jstring)(p) = jstr(v)
		case bool:
			*(*bool)(p) = v
		default:
			*(*int64)(p) = v.(int64)
		}
	}
	return r, C.call(o, name+"\x00", sig+"\x00", &a[0], &r) != 0
}

func callStr(o C.jobject, name string) string {
	r, _ := call(o, name, "()"+S)
	return gostr(*(*C.jstring)(unsafe.Pointer(&r)))
}

//export Java_go_lantern_Lantern_init
func Java_go_lantern_Lantern_init(env *C.JNIEnv, cls C.jclass) { C.keepVM(env) }

//export Java_go_lantern_Lantern_Start
func Java_go_lantern_Lantern_Start(env *C.JNIEnv, cls C.jclass, configDir C.jstring, flags C.jlong, userConfig C.jobject) C.jobject {
	dir := gostr(configDir)
	_, missing := os.Stat(dir)
	if err := os.MkdirAll(dir, 0755); err != nil {
		throw(err)
		return 0
	}
	mu.Lock()
	if started != 0 {
		defer mu.Unlock()
		return started
	}
	err := begin(dir)
	mu.Unlock()
	if err != nil {
		throw(err)
		return 0
	}
	call(userConfig, "ConfigUpdate", "(Z)V", os.IsNotExist(missing))
	call(userConfig, "AfterStart", "()V")
	return started
}

// begin starts the log, the proxies and the StartResult; mu is held.
func begin(dir string) error {
	f, err := os.OpenFile(dir+"/lantern.log", os.O_CREATE|os.O_APPEND|os.O_WRONLY, 0644)
	if err != nil {
		return err
	}
	var l [2]net.Listener // the HTTP and the SOCKS5 proxy's
	for i := range l {
		if l[i], err = net.Listen("tcp", "127.0.0.1:0"); err != nil {
			return err
		}
		addrs[i].Store(l[i].Addr().String())
	}
	log.SetOutput(f)
	p := goproxy.NewProxyHttpServer()
	p.Tr, p.ConnectDial = &http.Transport{Dial: dial}, dial
	socks, _ := socks5.New(&socks5.Config{Logger: log.Default(), Dial: func(_ context.Context, n, a string) (net.Conn, error) {
		return dial(n, a)
	}})
	go http.Serve(l[0], p)
	go socks.Serve(l[1])
	started = C.result()
	return nil
}

// dial hands each socket to the protector, if one is set, before it connects.
func dial(network, addr string) (net.Conn, error) {
	d := net.Dialer{}
	if sp := C.jobject(protector.Load()); sp != 0 {
		d.Control = func(_, _ string, c syscall.RawConn) (err error) {
			c.Control(func(fd uintptr) {
				if _, threw := call(sp, "Protect", "(J)V", int64(fd)); threw {
					err = errors.New("protect failed")
				}
			})
			return
		}
	}
	return d.Dial(network, addr)
}

//export Java_go_lantern_Lantern_00024StartResult_getHTTPAddr
func Java_go_lantern_Lantern_00024StartResult_getHTTPAddr(env *C.JNIEnv, o C.jobject) C.jstring {
	return jstr(addrs[0].Load().(string))
}

//export Java_go_lantern_Lantern_00024StartResult_setHTTPAddr
func Java_go_lantern_Lantern_00024StartResult_setHTTPAddr(env *C.JNIEnv, o C.jobject, v C.jstring) {
	addrs[0].Store(gostr(v))
}

//export Java_go_lantern_Lantern_00024StartResult_getSOCKS5Addr
func Java_go_lantern_Lantern_00024StartResult_getSOCKS5Addr(env *C.JNIEnv, o C.jobject) C.jstring {
	return jstr(addrs[1].Load().(string))
}

//export Java_go_lantern_Lantern_00024StartResult_setSOCKS5Addr
func Java_go_lantern_Lantern_00024StartResult_setSOCKS5Addr(env *C.JNIEnv, o C.jobject, v C.jstring) {
	addrs[1].Store(gostr(v))
}

//export Java_go_lantern_Lantern_ProtectConnections
func Java_go_lantern_Lantern_ProtectConnections(env *C.JNIEnv, cls C.jclass, tunName C.jstring, sp C.jobject) {
	protector.Store(uintptr(C.global(sp)))
}

//export Java_go_lantern_Lantern_RemoveOverrides
func Java_go_lantern_Lantern_RemoveOverrides(env *C.JNIEnv, cls C.jclass) { protector.Store(0) }

//export Java_go_lantern_Lantern_AddLoggingMetadata
func Java_go_lantern_Lantern_AddLoggingMetadata(env *C.JNIEnv, cls C.jclass, key, value C.jstring) {
	log.SetPrefix(log.Prefix() + gostr(key) + "=" + gostr(value) + " ")
}

//export Java_go_lantern_Lantern_ProRequest
func Java_go_lantern_Lantern_ProRequest(env *C.JNIEnv, cls C.jclass, method C.jboolean, path C.jstring, s C.jobject) C.jboolean {
	log.Printf("pro request %s", gostr(path))
	r, _ := call(s, "UserId", "()J")
	id := *(*int64)(unsafe.Pointer(&r))
	if id == 0 {
		id = users.Add(1)
		token := make([]byte, 16)
		rand.Read(token)
		call(s, "SetUserId", "(J)V", id)
		call(s, "SetToken", "("+S+")V", hex.EncodeToString(token))
	}
	if callStr(s, "StripeToken") != "" {
		call(s, "SetError", "("+S+S+")V", "payment-refused", "no payment is taken")
		return 0
	}
	call(s, "UserData", "("+S+"J"+S+S+")V", callStr(s, "Currency"), id, "", "free")
	call(s, "AddDevice", "("+S+S+")V", callStr(s, "DeviceId"), callStr(s, "DeviceName"))
	return 1
}

//export Java_go_lantern_Lantern_RemoveDevice
func Java_go_lantern_Lantern_RemoveDevice(env *C.JNIEnv, cls C.jclass, forceAuth C.jboolean, deviceId C.jstring, s C.jobject) C.jboolean {
	if gostr(deviceId) == callStr(s, "DeviceId") {
		return 1
	}
	call(s, "SetError", "("+S+S+")V", "unknown-device", "no such device on this account")
	return 0
}

//export Java_go_lantern_Lantern_CheckForUpdates
func Java_go_lantern_Lantern_CheckForUpdates(env *C.JNIEnv, cls C.jclass, autoInstall C.jboolean) C.jstring {
	r, err := http.Get(os.Getenv("UPDATE_URL")) // fails when UPDATE_URL is unset
	if err == nil {
		defer r.Body.Close()
		b, _ := io.ReadAll(r.Body)
		if r.StatusCode == 200 {
			return jstr(strings.TrimSpace(string(b)))
		}
		err = errors.New(r.Status)
	}
	throw(err)
	return 0
}

// progress hands each new whole percent of total written to the updater.
type progress struct {
	updater         C.jobject
	total, n, shown int64
}

func (p *progress) Write(b []byte) (int, error) {
	p.n += int64(len(b))
	if pct := p.n * 100 / p.total; pct > p.shown {
		p.shown = pct
		call(p.updater, "PublishProgress", "(J)V", pct)
	}
	return len(b), nil
}

//export Java_go_lantern_Lantern_DownloadUpdate
func Java_go_lantern_Lantern_DownloadUpdate(env *C.JNIEnv, cls C.jclass, url, saveAs C.jstring, force C.jboolean, updater C.jobject) {
	path := gostr(saveAs)
	if _, err := os.Stat(path); err == nil && force == 0 {
		return
	}
	if err := download(gostr(url), path, updater); err != nil {
		log.Printf("download failed: %v", err)
	}
}

func download(url, path string, updater C.jobject) error {
	r, err := http.Get(url)
	if err != nil {
		return err
	}
	defer r.Body.Close()
	if r.StatusCode != 200 {
		return errors.New(r.Status)
	}
	f, err := os.Create(path)
	if err != nil {
		return err
	}
	defer f.Close()
	_, err = io.Copy(io.MultiWriter(f, &progress{updater: updater, total: r.ContentLength}), r.Body)
	return err
}
