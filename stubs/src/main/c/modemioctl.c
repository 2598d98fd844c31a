/*
 * STAND-IN for the modem control lines of a real serial port (USB adapter of the drive unit).
 * The drive unit stand-in is reached through a pseudo-terminal (stubs/run-device.sh), and a
 * pseudo-terminal has no modem lines: ioctl TIOCMGET/TIOCMSET/TIOCMBIS/TIOCMBIC fail there, so
 * jssc's setParams (which reads and sets RTS/DTR) fails. Preloaded into the JVM of the program
 * (LD_PRELOAD=.../libmodemioctl.so), this library answers those ioctls when the real one fails on
 * a terminal: the lines set by the program are remembered, and CTS, DSR and CD are reported on.
 * Every other ioctl, and these on real serial ports, go to the real ioctl (dlsym RTLD_NEXT).
 *
 * Build: gcc -shared -fPIC -O2 -o libmodemioctl.so modemioctl.c -ldl
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <stdarg.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <unistd.h>
#include <sys/stat.h>
#include <sys/sysmacros.h>

static int (*real_ioctl)(int, unsigned long, ...);
static int lines = TIOCM_DTR | TIOCM_RTS;

int ioctl(int fd, unsigned long request, ...)
{
	va_list ap;
	void *arg;
	int res, saved;

	va_start(ap, request);
	arg = va_arg(ap, void *);
	va_end(ap);

	if (!real_ioctl) {
		real_ioctl = (int (*)(int, unsigned long, ...)) dlsym(RTLD_NEXT, "ioctl");
		if (!real_ioctl) {
			errno = ENOSYS;
			return -1;
		}
	}
	res = real_ioctl(fd, request, arg);
	if (res >= 0 || (errno != ENOTTY && errno != EINVAL))
		return res;
	if (request != TIOCMGET && request != TIOCMSET && request != TIOCMBIS && request != TIOCMBIC)
		return res;
	saved = errno;
	if (!isatty(fd) || arg == NULL) {
		errno = saved;
		return res;
	}
	switch (request) {
	case TIOCMGET:
		*(int *) arg = lines | TIOCM_CTS | TIOCM_DSR | TIOCM_CAR;
		break;
	case TIOCMSET:
		lines = *(int *) arg;
		break;
	case TIOCMBIS:
		lines |= *(int *) arg;
		break;
	case TIOCMBIC:
		lines &= ~*(int *) arg;
		break;
	}
	errno = 0;
	return 0;
}

/*
 * A real port has sent the bytes of a write by the time the program purges it (jssc's write on
 * Windows waits for the transfer), while a pseudo-terminal keeps them until socat reads them, so
 * a flush of the output there would drop whole frames written just before. On a pseudo-terminal
 * only the input is flushed.
 */
int tcflush(int fd, int queue)
{
	static int (*real_tcflush)(int, int);
	struct stat st;

	if (!real_tcflush) {
		real_tcflush = (int (*)(int, int)) dlsym(RTLD_NEXT, "tcflush");
		if (!real_tcflush) {
			errno = ENOSYS;
			return -1;
		}
	}
	if (queue != TCIFLUSH && fstat(fd, &st) == 0 && S_ISCHR(st.st_mode)
			&& major(st.st_rdev) >= 136 && major(st.st_rdev) <= 143) {
		if (queue == TCOFLUSH)
			return 0;
		queue = TCIFLUSH;
	}
	return real_tcflush(fd, queue);
}
