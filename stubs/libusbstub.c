/*
 * Stand-in for the Pulsar instrument, for runs and tests without the device.
 *
 * Loaded with LD_PRELOAD, this library takes the place of libusb-0.1, so ch.ntb.usb and its
 * libusbJava.so run unchanged. It shows one device with USBHandler's ids, 04b4:1004:
 * configuration 1, interface 0, bulk OUT endpoint 0x02, bulk IN endpoint 0x86. The device is
 * there while the file named by $PULSAR_USB_IMAGE exists; the file is read again each time the
 * devices are looked up (that is, on every USBHandler.open).
 *
 * The file is the device's memory, a flat byte image. A bulk OUT transfer is a request: a command
 * byte c and its arguments. The next bulk IN transfer of N bytes gets image[A .. A+N), cut short
 * at the end of the file (so a short image makes a reply short), where A is:
 *   c                          register c:           A = 8 * c  (0x000-0x7FF, little-endian values)
 *   c a0 a1 a2 a3 [size]       flash:                A = a (32 bits, little-endian)
 *   c a0 a1                    field of a 1x3 cell:  A = a + 4 for c = 0x19 (date, time, number),
 *                                                    a + 14 for 0x1C (parameter), a otherwise
 *   04 lang slot               material name:        A = 0x800 + 32 * (5 * lang + slot)
 *   02 00 lang slot (DFC 0)    material name:        the same entry (its first byte is a status)
 *   02 02 k         (DFC 2)    factors of material k: A = 0xA00 + 48 * k
 */
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <usb.h>

static struct usb_endpoint_descriptor endpoints[] = {
  { .bLength = 7, .bDescriptorType = USB_DT_ENDPOINT, .bEndpointAddress = 0x02,
    .bmAttributes = USB_ENDPOINT_TYPE_BULK, .wMaxPacketSize = 512 },
  { .bLength = 7, .bDescriptorType = USB_DT_ENDPOINT, .bEndpointAddress = 0x86,
    .bmAttributes = USB_ENDPOINT_TYPE_BULK, .wMaxPacketSize = 512 } };
static struct usb_interface_descriptor altsetting = {
  .bLength = 9, .bDescriptorType = USB_DT_INTERFACE, .bInterfaceNumber = 0, .bNumEndpoints = 2,
  .bInterfaceClass = USB_CLASS_VENDOR_SPEC, .endpoint = endpoints };
static struct usb_interface interface = { .altsetting = &altsetting, .num_altsetting = 1 };
static struct usb_config_descriptor config = {
  .bLength = 9, .bDescriptorType = USB_DT_CONFIG, .wTotalLength = 32, .bNumInterfaces = 1,
  .bConfigurationValue = 1, .MaxPower = 50, .interface = &interface };
static struct usb_bus bus = { .dirname = "001", .location = 1 };
static struct usb_device device = {
  .filename = "001", .bus = &bus, .config = &config, .devnum = 1,
  .descriptor = { .bLength = 18, .bDescriptorType = USB_DT_DEVICE, .bcdUSB = 0x200,
    .bMaxPacketSize0 = 64, .idVendor = 0x04B4, .idProduct = 0x1004, .bNumConfigurations = 1 } };

static unsigned char *image;
static long imageSize, address;

int usb_find_devices(void) {
  FILE *f = getenv("PULSAR_USB_IMAGE") ? fopen(getenv("PULSAR_USB_IMAGE"), "rb") : NULL;
  free(image);
  image = NULL;
  bus.devices = NULL;
  if (!f)
    return 0;
  fseek(f, 0, SEEK_END);
  imageSize = ftell(f);
  rewind(f);
  image = malloc(imageSize + 1);
  if (fread(image, 1, imageSize, f) == (size_t) imageSize)
    bus.devices = &device;
  fclose(f);
  return 1;
}

usb_dev_handle *usb_open(struct usb_device *dev) {
  return dev == &device && bus.devices ? (usb_dev_handle *) &device : NULL;
}

int usb_bulk_write(usb_dev_handle *h, int ep, const char *bytes, int size, int timeout) {
  const unsigned char *q = (const unsigned char *) bytes;
  if (ep != 0x02 || !image)
    return -EIO;
  if (q[0] == 2 && q[1] == 0)
    address = 0x800 + 32 * (5 * q[2] + q[3]);
  else if (q[0] == 2)
    address = 0xA00 + 48 * q[2];
  else if (q[0] == 4)
    address = 0x800 + 32 * (5 * q[1] + q[2]);
  else if (size >= 5)
    address = q[1] | q[2] << 8 | q[3] << 16 | (long) q[4] << 24;
  else if (size == 3)
    address = (q[1] | q[2] << 8) + (q[0] == 0x19 ? 4 : q[0] == 0x1C ? 14 : 0);
  else
    address = 8 * q[0];
  return size;
}

int usb_bulk_read(usb_dev_handle *h, int ep, char *bytes, int size, int timeout) {
  int i;
  if (ep != 0x86 || !image)
    return -EIO;
  for (i = 0; i < size && address + i < imageSize; i++)
    bytes[i] = image[address + i];
  return i;
}

int usb_set_configuration(usb_dev_handle *h, int c) { return c == 1 ? 0 : -EINVAL; }
int usb_claim_interface(usb_dev_handle *h, int i) { return i == 0 ? 0 : -EINVAL; }
int usb_release_interface(usb_dev_handle *h, int i) { return 0; }
int usb_close(usb_dev_handle *h) { return 0; }
void usb_init(void) {}
void usb_set_debug(int level) {}
int usb_find_busses(void) { return 0; }
struct usb_bus *usb_get_busses(void) { return &bus; }
char *usb_strerror(void) { return "Pulsar stand-in: no such request"; }

/* not used by USBHandler */
int usb_set_altinterface(usb_dev_handle *h, int a) { return -ENOSYS; }
int usb_clear_halt(usb_dev_handle *h, unsigned int ep) { return -ENOSYS; }
int usb_reset(usb_dev_handle *h) { return -ENOSYS; }
int usb_control_msg(usb_dev_handle *h, int t, int r, int v, int i, char *b, int s, int to) { return -ENOSYS; }
int usb_interrupt_write(usb_dev_handle *h, int ep, const char *b, int s, int to) { return -ENOSYS; }
int usb_interrupt_read(usb_dev_handle *h, int ep, char *b, int s, int to) { return -ENOSYS; }
int usb_get_string(usb_dev_handle *h, int i, int l, char *b, size_t n) { return -ENOSYS; }
int usb_get_string_simple(usb_dev_handle *h, int i, char *b, size_t n) { return -ENOSYS; }
int usb_get_descriptor(usb_dev_handle *h, unsigned char t, unsigned char i, void *b, int s) { return -ENOSYS; }
int usb_get_descriptor_by_endpoint(usb_dev_handle *h, int ep, unsigned char t, unsigned char i, void *b, int s) { return -ENOSYS; }
