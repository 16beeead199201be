/*
 * The private ioctls of the Linux pwc (Philips webcam) driver, with its numbers and structs.
 * libcamera and the webcam stand-in (stubs/webcam.c) both include it.
 */
#ifndef PWC_IOCTL_H
#define PWC_IOCTL_H

#include <linux/ioctl.h>

/* mode: 0 indoor, 1 outdoor, 2 fluorescent, 3 manual, 4 auto */
struct pwc_whitebalance
{
	int mode;
	int manual_red, manual_blue;	/* set and read in manual mode */
	int read_red, read_blue;	/* read only */
};

/* led on and off times */
struct pwc_leds
{
	int led_on;
	int led_off;
};

/* restore user settings, save user settings, restore factory settings */
#define VIDIOCPWCRUSER		_IO('v', 192)
#define VIDIOCPWCSUSER		_IO('v', 193)
#define VIDIOCPWCFACTORY	_IO('v', 194)

/* compression quality, 0..3 */
#define VIDIOCPWCSCQUAL		_IOW('v', 195, int)
#define VIDIOCPWCGCQUAL		_IOR('v', 195, int)

/* gain; negative is automatic */
#define VIDIOCPWCSAGC		_IOW('v', 200, int)
#define VIDIOCPWCGAGC		_IOR('v', 200, int)
/* shutter speed; negative is automatic */
#define VIDIOCPWCSSHUTTER	_IOW('v', 201, int)

#define VIDIOCPWCSAWB		_IOW('v', 202, struct pwc_whitebalance)
#define VIDIOCPWCGAWB		_IOR('v', 202, struct pwc_whitebalance)

#define VIDIOCPWCSLED		_IOW('v', 205, struct pwc_leds)
#define VIDIOCPWCGLED		_IOR('v', 205, struct pwc_leds)

/* contour; negative is automatic */
#define VIDIOCPWCSCONTOUR	_IOW('v', 206, int)
#define VIDIOCPWCGCONTOUR	_IOR('v', 206, int)

/* backlight compensation, 0 or 1 */
#define VIDIOCPWCSBACKLIGHT	_IOW('v', 207, int)
#define VIDIOCPWCGBACKLIGHT	_IOR('v', 207, int)

/* anti-flicker, 0 or 1 */
#define VIDIOCPWCSFLICKER	_IOW('v', 208, int)
#define VIDIOCPWCGFLICKER	_IOR('v', 208, int)

/* dynamic noise reduction, 0..3 */
#define VIDIOCPWCSDYNNOISE	_IOW('v', 209, int)
#define VIDIOCPWCGDYNNOISE	_IOR('v', 209, int)

#endif
