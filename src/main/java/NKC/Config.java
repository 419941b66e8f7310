/*
 * Reads a plain-text machine description from the user's NKCEmu/CONFIG folder, checks it, and
 * builds the emulated computer from it on the shared Controller. readConfigFile fills a map from
 * keyword to one raw value string per line. analyseConfig walks that map and collects error and
 * warning text, which callers query through hasErrors, getErrorText, hasWarnings and getWarnText.
 * activateConfig creates the CPU, memory, port space and Emulation, attaches each listed
 * peripheral and opens the requested frames. It then loads memory areas, applies patches, keys,
 * disks and breakpoints, and finally resets and possibly starts the CPU. Typed values are pulled
 * out by the Param helpers, which split an entry into tokens and pick one by index.
 */
package NKC;

import NKC.hardware.BANKBOOT;
import NKC.hardware.CAS;
import NKC.hardware.CENT;
import NKC.hardware.CPU_Frame_Thread;
import NKC.hardware.FLO2;
import NKC.hardware.GDP64K;
import NKC.hardware.GDP64K_Frame_Thread;
import NKC.hardware.IOE;
import NKC.hardware.IOE_USB;
import NKC.hardware.KEY;
import NKC.hardware.PROMER;
import NKC.hardware.SER;
import NKC.hardware.UHR;
import NKC.hardware.Z80_Frame_Thread;
import NKC.memory.InOutHandler;
import NKC.memory.MemorySpace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

import m68k.MC68000;
import m68k.MC68008;

import z80.Z80A;
import z80.Z80B;

/**
 * Holds the parsed configuration between calls: analyseConfig, activateConfig and reloadROMs all
 * read the map, so readConfigFile has to run before any of them, and a new readConfigFile call
 * discards the previous contents.
 */
public class Config {
   
   /**
    * Maps the first word of each non-comment line to the rest of that line, one list element per
    * occurrence in file order, so repeatable keywords such as ROM or BP keep every entry. A
    * keyword given without a value stores an empty string, for which ParamCount returns 0.
    */
   private HashMap <String, ArrayList <String>> config;
   /**
    * Both builders are created anew by analyseConfig and stay null before its first call, so
    * hasErrors, hasWarnings and the text getters need analyseConfig to have run. Most messages
    * start with the keyword they concern.
    */
   private StringBuilder err, warn;
   /**
    * Receives every object built from the configuration; activateConfig writes the CPU, memory,
    * port handler, Emulation and device fields on it directly.
    */
   private final Controller controller;
   
   
   /**
    * Only stores the controller; the map stays null until readConfigFile fills it.
    */
   public Config ( Controller control ) { controller = control; }
   
   
   /**
    * Turns the map into a running machine. Order matters: CPU and memory must exist before
    * Emulation is built, every device must be attached before its frame can be opened, memory
    * areas are set up before the patches that write into them, and the CPU is reset only after all
    * of that. Numbers from ParamToInteger are unboxed here, so this relies on analyseConfig having
    * rejected values that do not parse; a null would throw.
    */
   public void activateConfig ( ) {
      
      // The first token of the first CPU entry selects the processor; any name not listed falls
      // back to an MC68008, and the same string later decides between Z80 and 68K NOP patching.
      String cpu = ParamToString ( "CPU", 0, 0 );
      
      switch ( cpu ) {
         case "68000"  : controller.cpu = new MC68000 ( ); break;
         case "68008"  : controller.cpu = new MC68008 ( ); break;
         case "Z80"    : controller.cpu = new Z80A ( ); break;
         case "Z80A"   : controller.cpu = new Z80A ( ); break;
         case "Z80B"   : controller.cpu = new Z80B ( ); break;
         default       : controller.cpu = new MC68008 ( ); break;
      }
      
      // CLOCK is applied right after the CPU exists, so the register frame titles built later from
      // getFrequency already show the configured value.
      if ( config.containsKey ( "CLOCK" ) ) {
         Integer freq = ParamToInteger ( "CLOCK", 0, 0 );
         controller.cpu.setFrequency ( freq );
      }
      
      int sizeKb;
      
      // An explicit MEMORY value wins over the per-CPU default; for example MEMORY 512 with CPU
      // 68000 gives a 512 space instead of 2048.
      if ( config.containsKey ( "MEMORY" ) ) {
         sizeKb = ParamToInteger ( "MEMORY", 0, 0 );
         controller.mem = new MemorySpace ( sizeKb );
      }
      else {
         // Defaults by processor name: 2048 for 68000, 1024 for 68008 and for names that fell back
         // to it, 64 for each Z80 variant.
         switch ( cpu ) {
            case "68000"  : controller.mem = new MemorySpace ( 2048 ); break;
            case "68008"  : controller.mem = new MemorySpace ( 1024 ); break;
            case "68010"  : break;
            case "Z80"    : controller.mem = new MemorySpace ( 64 ); break;
            case "Z80A"   : controller.mem = new MemorySpace ( 64 ); break;
            case "Z80B"   : controller.mem = new MemorySpace ( 64 ); break;
            default       : controller.mem = new MemorySpace ( 1024 ); break;
         }
      }
      
      // Only processors that report port I/O get a separate 256-entry port space; the same handler
      // goes to the CPU here and to Emulation below, so both work on one set of ports.
      if ( controller.cpu.hasPorts ( ) ) {
         controller.io = new InOutHandler ( 256 );
         controller.cpu.setInOutSpace ( controller.io );
      }
      
      // Every attach call below goes through this Emulation object, so it has to be built before
      // any device.
      controller.emu = new Emulation ( controller.cpu, controller.mem, controller.io, controller );
      
      // BANKBOOT starts from the base the device object reports and replaces it only when exactly
      // one parameter is given, e.g. BANKBOOT 0x1000 attaches at 4096.
      if ( config.containsKey ( "BANKBOOT" ) ) {
         controller.bankboot = new BANKBOOT ( controller, controller.mem );
         long addr = controller.bankboot.getBaseAddr ( );
         int paramcount = this.ParamCount ( config.get ( "BANKBOOT" ).get (0) );
         if ( paramcount == 1 ) { addr = ( paramcount == 1 ) ? this.ParamToInteger ( "BANKBOOT", 0, 0 ) : -56L; }
         controller.emu.attachBANKBOOT ( controller.bankboot, (int)addr );
      }
      
      // With no parameter KEY uses the fallback base -152; one parameter replaces it. The
      // long-to-int cast keeps such small negative values unchanged.
      if ( config.containsKey ( "KEY" ) ) {
         int paramcount = this.ParamCount ( config.get ( "KEY" ).get (0) );
         long addr = ( paramcount == 1 ) ? this.ParamToInteger ( "KEY", 0, 0 ) : -152L;
         controller.key = new KEY ( );
         controller.emu.attachKEY ( controller.key, (int)addr );
         // KEYSWITCH is read only inside the KEY branch, so it has no effect when no keyboard is
         // configured.
         if ( config.containsKey ( "KEYSWITCH" ) ) {
            controller.key.setSwitch( this.ParamToInteger ( "KEYSWITCH", 0, 0 ) );
         }
      }

      // GDP64K takes one parameter as base address, two as x and y resolution factors, or three as
      // both factors plus base; with any other count it is attached at the fallback base -144 with
      // default resolution.
      if ( config.containsKey ( "GDP64K" ) ) {
         int paramcount = this.ParamCount ( config.get ( "GDP64K" ).get (0) );
         controller.gdp = new GDP64K ( );
      long addr = -144L;
      switch ( paramcount ) { 
         case 1 -> {
            addr = ( paramcount == 1 ) ? this.ParamToInteger ( "GDP64K", 0, 0 ) : -144L;
         }
         case 2 -> {
            // Resolution factors are read as doubles here, so fractional values such as 1.5 are
            // passed on; analyseConfig limits them to 1.0 through 3.0.
            double xres = this.ParamToDouble ( "GDP64K", 0, 0 );
            double yres = this.ParamToDouble ( "GDP64K", 0, 1 );
            controller.setGDPRes ( xres, yres );
         }
         case 3 -> {
            double xres = this.ParamToDouble ( "GDP64K", 0, 0 );
            double yres = this.ParamToDouble ( "GDP64K", 0, 1 );
            controller.setGDPRes ( xres, yres );
            addr = this.ParamToInteger ( "GDP64K", 0, 2 );
         }
         default -> {}
      }
      controller.emu.attachGDP ( controller.gdp, (int)addr );
   }
   
   // GDP64HS builds the same GDP64K class switched to HS mode and writes the same controller.gdp
   // field, so with both keywords present the HS card replaces the first one; analyseConfig
   // reports that combination as an error.
   if ( config.containsKey ( "GDP64HS" ) ) {
      int paramcount = this.ParamCount ( config.get ( "GDP64HS" ).get (0) );
      controller.gdp = new GDP64K ( );
      controller.gdp.setHSMode ( true );
      long addr = -144L;
      switch ( paramcount ) {
         case 1 -> {
            addr = ( paramcount == 1 ) ? this.ParamToInteger ( "GDP64HS", 0, 0 ) : -144L;
         }
         case 2 -> {
            // For the HS card the factors are whole numbers, which analyseConfig limits to 1
            // through 4.
            int xres = this.ParamToInteger ( "GDP64HS", 0, 0 );
            int yres = this.ParamToInteger ( "GDP64HS", 0, 1 );
            controller.setGDPRes ( xres, yres );
         }
         case 3 -> {
            int xres = this.ParamToInteger ( "GDP64HS", 0, 0 );
            int yres = this.ParamToInteger ( "GDP64HS", 0, 1 );
            controller.setGDPRes ( xres, yres );
            addr = this.ParamToInteger ( "GDP64HS", 0, 2 );
         }
         default -> {}
      }
      controller.emu.attachGDP ( controller.gdp, (int)addr );
   }
      
      // Font, character size and colour settings are applied only when one of the GDP keywords
      // created controller.gdp; without a GDP they are ignored.
      if ( ( config.containsKey ( "GDP64K" ) | config.containsKey ( "GDP64HS" ) ) & config.containsKey ( "GDPFONT" ) ) {
         int fontno = this.ParamToInteger ( "GDPFONT", 0, 0 );
         controller.gdp.setCharSet ( fontno );
      }
   
      if ( ( config.containsKey ( "GDP64K" ) | config.containsKey ( "GDP64HS" ) ) & config.containsKey ( "GDPCSIZE" ) ) {
         int csize = this.ParamToInteger ( "GDPCSIZE", 0, 0 );
         controller.gdp.setCSize0 ( csize );
      }
   
      if ( ( config.containsKey ( "GDP64K" ) | config.containsKey ( "GDP64HS" ) ) & config.containsKey ( "GDPCOLOR" ) ) {
         // GDPCOLOR expects two tokens, foreground then background, which are handed over as raw
         // strings.
         String fg = this.ParamToString ( "GDPCOLOR", 0, 0 );
         String bg = this.ParamToString ( "GDPCOLOR", 0, 1 );
         controller.gdp.setForegroundColor ( fg );
         controller.gdp.setBackgroundColor ( bg );
      }
      
      // Simple peripherals follow one pattern: exactly one parameter sets the base address,
      // otherwise a fixed fallback is used (here -64), then the device is built with the
      // controller and attached to Emulation.
      if ( config.containsKey ( "FLO2" ) ) {
         int paramcount = this.ParamCount ( config.get ( "FLO2" ).get (0) );
         long addr = (paramcount == 1) ? this.ParamToInteger ( "FLO2", 0, 0 ) : -64L;
         controller.flo = new FLO2 ( controller );
         controller.emu.attachFLO2 ( controller.flo, (int)addr );
      }
      
      // Same pattern with these fallbacks: PROMER -128, CAS -54, CENT -184, IOE and IOEUSB -208,
      // UHR -2, SER -16.
      if ( config.containsKey ( "PROMER" ) ) {
         int paramcount = this.ParamCount ( config.get ( "PROMER" ).get (0) );
         long addr = (paramcount == 1) ? this.ParamToInteger ( "PROMER", 0, 0 ) : -128L;
         controller.promer = new PROMER ( controller );
         controller.emu.attachPROMER ( controller.promer, (int)addr );
      }
      
      if ( config.containsKey ( "CAS" ) ) {
         int paramcount = this.ParamCount ( config.get ( "CAS" ).get (0) );
         long addr = (paramcount == 1) ? this.ParamToInteger ( "CAS", 0, 0 ) : -54L;
         controller.cas = new CAS ( controller );
         controller.emu.attachCAS ( controller.cas, (int)addr );
      }
      
      if ( config.containsKey ( "CENT" ) ) {
         int paramcount = this.ParamCount ( config.get ( "CENT" ).get (0) );
         long addr = (paramcount == 1) ? this.ParamToInteger ( "CENT", 0, 0 ) : -184L;
         controller.cent = new CENT ( controller );
         controller.emu.attachCENT ( controller.cent, (int)addr );
      }

      // IOE and IOEUSB are separate keywords with separate controller fields, so both can be
      // configured in one file.
      if ( config.containsKey ( "IOE" ) ) {
         int paramcount = this.ParamCount ( config.get ( "IOE" ).get (0) );
         long addr = (paramcount == 1) ? this.ParamToInteger ( "IOE", 0, 0 ) : -208L;
         controller.ioe = new IOE ( controller );
         controller.emu.attachIOE ( controller.ioe, (int)addr );
      }
      
      if ( config.containsKey ( "IOEUSB" ) ) {
         int paramcount = this.ParamCount ( config.get ( "IOEUSB" ).get (0) );
         long addr = (paramcount == 1) ? this.ParamToInteger ( "IOEUSB", 0, 0 ) : -208L;
         controller.ioeusb = new IOE_USB ( controller );
         controller.emu.attachIOEUSB ( controller.ioeusb, (int)addr );
      }
      
      if ( config.containsKey ( "UHR" ) ) {
         int paramcount = this.ParamCount ( config.get ( "UHR" ).get (0) );
         long addr = (paramcount == 1) ? this.ParamToInteger ( "UHR", 0, 0 ) : -2L;
         controller.uhr = new UHR ( controller );
         controller.emu.attachUHR ( controller.uhr, (int)addr );
      }

      if ( config.containsKey ( "SER" ) ) {
         int paramcount = this.ParamCount ( config.get ( "SER" ).get (0) );
         long addr = (paramcount == 1) ? this.ParamToInteger ( "SER", 0, 0 ) : -16L;
         controller.ser = new SER ( controller );
         controller.emu.attachSER ( controller.ser, (int)addr );
      }
      
      // FRAMES lists frame names in its first entry only; they are opened in the order given.
      // Device frames open only if their device was configured above, which is why this block
      // comes after all attach calls.
      if ( config.containsKey ( "FRAMES" ) ) {
         int paramcount = this.ParamCount ( config.get ( "FRAMES" ).get (0) );
         for ( int i = 0; i < paramcount; i++ ) {
            String frame = this.ParamToString ( "FRAMES", 0, i );
            switch ( frame ) {
               case "FLO2" -> {
                  // In an arrow-case block, break leaves the switch, so a missing device skips
                  // just this name and the loop moves on to the next one.
                  if ( controller.flo == null ) break;
                  // Port-based CPUs show the base as a two-digit port number taken from the low
                  // byte, e.g. base 0x1234 gives "FLO2 @ 0x34"; other CPUs show all eight hex
                  // digits, e.g. "FLO2 @ 00FFFF00".
                  if ( controller.cpu.hasPorts ( ) ) controller.addFLO2_Frame ( String.format ( "FLO2 @ 0x%02X", controller.flo.getBaseAddr ( ) & 0x000000FF ), 240 );
                  else controller.addFLO2_Frame ( String.format ( "FLO2 @ %08X", controller.flo.getBaseAddr ( ) ), 240 );
                  controller.FLO2_Frame.setFLO2 ( controller.flo );
               }
               case "PROMER" -> {
                  if ( controller.promer == null ) break;
                  if ( controller.cpu.hasPorts ( ) ) controller.addPROMER_Frame ( String.format ( "PROMER @ 0x%02X", controller.promer.getBaseAddr ( ) & 0x000000FF ), 145 );
                  else controller.addPROMER_Frame ( String.format ( "PROMER @ %08X", controller.promer.getBaseAddr ( ) ), 145 );
                  controller.PROMER_Frame.setPROMER ( controller.promer );
               }
               case "CENT" -> {
                  if ( controller.cent == null ) break;
                  if ( controller.cpu.hasPorts ( ) ) controller.addCENT_Frame ( String.format ( "CENT @ 0x%02X", controller.cent.getBaseAddr ( ) & 0x000000FF ), 110 );
                  else controller.addCENT_Frame ( String.format ( "CENT @ %08X", controller.cent.getBaseAddr ( ) ), 110 );
                  controller.CENT_Frame.setCENT ( controller.cent );
               }
               case "IOE" -> {
                  if ( controller.ioe == null ) break;
                  if ( controller.cpu.hasPorts ( ) ) controller.addIOE_Frame ( String.format ( "IOE @ 0x%02X", controller.ioe.getBaseAddr ( ) & 0x000000FF ), 135 );
                  else controller.addIOE_Frame ( String.format ( "IOE @ %08X", controller.ioe.getBaseAddr ( ) ), 135 );
                  controller.IOE_Frame.setIOE ( controller.ioe );
               }
               case "IOEUSB" -> {
                  if ( controller.ioeusb == null ) break;
                  if ( controller.cpu.hasPorts ( ) ) controller.addIOE_USB_Frame ( String.format ( "IOEUSB @ 0x%02X", controller.ioeusb.getBaseAddr ( ) & 0x000000FF ), 135 );
                  else controller.addIOE_USB_Frame ( String.format ( "IOEUSB @ %08X", controller.ioeusb.getBaseAddr ( ) ), 135 );
                  controller.IOE_USB_Frame.setIOE_USB ( controller.ioeusb );
               }
               // The CPU register frame title joins the short processor name with the formatted
               // clock; the polling thread object is created and stored on the controller before
               // the frame's startThread call.
               case "CPU" -> {
                  controller.addCPU_Frame ( controller.cpu.getProcessorNameShort ( ) + " Registers @ " + Utils.formatFrequency ( controller.cpu.getFrequency ( ) ), 330 );
                  controller.CPU_Frame.attachCPU ( controller.cpu );
                  controller.cpuFrameThread = new CPU_Frame_Thread ( controller.CPU_Frame, 25 );
                  controller.CPU_Frame.startThread ( );
               }
               // Same sequence as the CPU frame plus one updateDisplay call before the thread is
               // started; the frame is attached to whatever controller.cpu holds, independent of
               // the CPU keyword.
               case "Z80" -> {
                  controller.addZ80_Frame ( controller.cpu.getProcessorNameShort ( ) + " Registers @ " + Utils.formatFrequency ( controller.cpu.getFrequency ( ) ), 270 );
                  controller.Z80_Frame.attachCPU ( controller.cpu );
                  controller.Z80_Frame.updateDisplay ( );
                  controller.z80FrameThread = new Z80_Frame_Thread ( controller.Z80_Frame, 25 );
                  controller.Z80_Frame.startThread ( );
               }
               // The title picks the GDP variant name from the HS flag, so one GDP entry in FRAMES
               // serves both GDP64K and GDP64HS.
               case "GDP" -> {
                  if ( controller.gdp == null ) break;
                  if ( controller.cpu.hasPorts ( ) ) controller.addGDP64K_Frame ( String.format ( "%s @ 0x%02X", ( controller.gdp.getHSMode ( ) ? "GDP64HS" : "GDP64K" ), controller.gdp.getBaseAddr ( ) & 0x000000FF ), 275 );
                  else controller.addGDP64K_Frame ( String.format ( "%s @ %08X", ( controller.gdp.getHSMode ( ) ? "GDP64HS" : "GDP64K" ), controller.gdp.getBaseAddr ( ) ), 275 );
                  controller.GDP_Frame.attachGDP ( controller.gdp );
                  controller.gdpFrameThread = new GDP64K_Frame_Thread ( controller.GDP_Frame, 25 );
                  controller.GDP_Frame.startThread ( );
               }
               case "CAS" -> {
                  if ( controller.cas == null ) break;
                  if ( controller.cpu.hasPorts ( ) ) controller.addCAS_Frame ( String.format ( "CAS @ 0x%02X", controller.cas.getBaseAddr ( ) & 0x000000FF ), 150 );
                  else controller.addCAS_Frame ( String.format ( "CAS @ %08X", controller.cas.getBaseAddr ( ) ), 150 );
                  controller.CAS_Frame.setCAS ( controller.cas );
               }
               case "SER" -> {
                  if ( controller.ser == null ) break;
                  if ( controller.cpu.hasPorts ( ) ) controller.addSER_Frame ( String.format ( "SER @ 0x%02X", controller.ser.getBaseAddr ( ) & 0x000000FF ), 170 );
                  else controller.addSER_Frame ( String.format ( "SER @ %08X", controller.ser.getBaseAddr ( ) ), 170 );
               }
               // Unrecognised frame names are ignored without a message.
               default -> {}
            }
         }
         // pack runs once after all frames are added, and only when FRAMES is present.
         controller.pack ( );
      }
   
      // Each BOOTROM line gives start, end and file name; the file token may be quoted to hold
      // spaces, since ParamToFilename keeps quoted text together.
      if ( config.containsKey ( "BOOTROM" ) ) {
         for ( int entry = 0; entry < config.get ( "BOOTROM" ).size ( ); entry++ ) {
            Integer addr1 = this.ParamToInteger ( "BOOTROM", entry, 0 );
            Integer addr2 = this.ParamToInteger ( "BOOTROM", entry, 1 );
            String fname = this.ParamToFilename ( "BOOTROM", entry, 2 );
            controller.mem.setBootROM ( addr1, addr2, fname );
         }
      }
   
      // BOOTRAM lines give start and end only.
      if ( config.containsKey ( "BOOTRAM" ) ) {
         for ( int entry = 0; entry < config.get ( "BOOTRAM" ).size ( ); entry++ ) {
            Integer addr1 = this.ParamToInteger ( "BOOTRAM", entry, 0 );
            Integer addr2 = this.ParamToInteger ( "BOOTRAM", entry, 1 );
            controller.mem.setBootRAM ( addr1, addr2 );
         }
      }
   
      // ROM entries take start, end and file like BOOTROM but go into main memory; they are set up
      // after the boot areas and before RAM.
      if ( config.containsKey ( "ROM" ) ) {
         for ( int entry = 0; entry < config.get ( "ROM" ).size ( ); entry++ ) {
            Integer addr1 = this.ParamToInteger ( "ROM", entry, 0 );
            Integer addr2 = this.ParamToInteger ( "ROM", entry, 1 );
            String fname = this.ParamToFilename ( "ROM", entry, 2 );
            controller.mem.setROM ( addr1, addr2, fname );
         }
      }
   
      // EEPROM entries use the same three fields as ROM.
      if ( config.containsKey ( "EEPROM" ) ) {
         for ( int entry = 0; entry < config.get ( "EEPROM" ).size ( ); entry++ ) {
            Integer addr1 = this.ParamToInteger ( "EEPROM", entry, 0 );
            Integer addr2 = this.ParamToInteger ( "EEPROM", entry, 1 );
            String fname = this.ParamToFilename ( "EEPROM", entry, 2 );
            controller.mem.setEEPROM ( addr1, addr2, fname );
         }
      }
   
      // RAM entries are processed after every ROM and EEPROM entry.
      if ( config.containsKey ( "RAM" ) ) {
         for ( int entry = 0; entry < config.get ( "RAM" ).size ( ); entry++ ) {
            Integer addr1 = this.ParamToInteger ( "RAM", entry, 0 );
            Integer addr2 = this.ParamToInteger ( "RAM", entry, 1 );
            controller.mem.setRAM ( addr1, addr2 );
         }
      }
   
      // Main-memory patches run after all areas are set up, keyword by keyword: bytes, then words,
      // then longs, then NOPs, each in file order. Every entry is an address and a value.
      if ( config.containsKey ( "PATCHBYTE" ) ) {
         for ( int entry = 0; entry < config.get ( "PATCHBYTE" ).size ( ); entry++ ) {
            Integer addr = this.ParamToInteger ( "PATCHBYTE", entry, 0 );
            Integer data = this.ParamToInteger ( "PATCHBYTE", entry, 1 );
            controller.mem.patchByte ( addr, data );
         }
      }
   
      if ( config.containsKey ( "PATCHWORD" ) ) {
         for ( int entry = 0; entry < config.get ( "PATCHWORD" ).size ( ); entry++ ) {
            Integer addr = this.ParamToInteger ( "PATCHWORD", entry, 0 );
            Integer data = this.ParamToInteger ( "PATCHWORD", entry, 1 );
            controller.mem.patchWord ( addr, data );
         }
      }
   
      if ( config.containsKey ( "PATCHLONG" ) ) {
         for ( int entry = 0; entry < config.get ( "PATCHLONG" ).size ( ); entry++ ) {
            Integer addr = this.ParamToInteger ( "PATCHLONG", entry, 0 );
            Integer data = this.ParamToInteger ( "PATCHLONG", entry, 1 );
            controller.mem.patchLong ( addr, data );
         }
      }
   
      // The NOP routine is chosen from the CPU keyword string, not from the created object: any
      // name containing Z80 uses the Z80 routine, everything else, including names that fell back
      // to the MC68008, uses the 68K routine. The second value is a count.
      if ( config.containsKey ( "PATCHNOP" ) ) {
         if ( cpu.contains ( "Z80" )) {
            for ( int entry = 0; entry < config.get ( "PATCHNOP" ).size ( ); entry++ ) {
               Integer addr = this.ParamToInteger ( "PATCHNOP", entry, 0 );
               Integer count = this.ParamToInteger ( "PATCHNOP", entry, 1 );
               controller.mem.patchNOPMainZ80 ( addr, count );
            }
         }
         else {
            for ( int entry = 0; entry < config.get ( "PATCHNOP" ).size ( ); entry++ ) {
               Integer addr = this.ParamToInteger ( "PATCHNOP", entry, 0 );
               Integer count = this.ParamToInteger ( "PATCHNOP", entry, 1 );
               controller.mem.patchNOPMain68K ( addr, count );
            }
         }
      }
   
      /*
      * Patches for the boot memory
      */
      if ( config.containsKey ( "PATCHBOOTBYTE" ) ) {
         // Boot patches mirror the main ones but go through the boot-memory patch methods, after
         // the boot areas were loaded above.
         for ( int entry = 0; entry < config.get ( "PATCHBOOTBYTE" ).size ( ); entry++ ) {
            Integer addr = this.ParamToInteger ( "PATCHBOOTBYTE", entry, 0 );
            Integer data = this.ParamToInteger ( "PATCHBOOTBYTE", entry, 1 );
            controller.mem.patchByteBoot ( addr, data );
         }
      }
   
      if ( config.containsKey ( "PATCHBOOTWORD" ) ) {
         for ( int entry = 0; entry < config.get ( "PATCHBOOTWORD" ).size ( ); entry++ ) {
            Integer addr = this.ParamToInteger ( "PATCHBOOTWORD", entry, 0 );
            Integer data = this.ParamToInteger ( "PATCHBOOTWORD", entry, 1 );
            controller.mem.patchWordBoot ( addr, data );
         }
      }
      
      if ( config.containsKey ( "PATCHBOOTLONG" ) ) {
         for ( int entry = 0; entry < config.get ( "PATCHBOOTLONG" ).size ( ); entry++ ) {
            Integer addr = this.ParamToInteger ( "PATCHBOOTLONG", entry, 0 );
            Integer data = this.ParamToInteger ( "PATCHBOOTLONG", entry, 1 );
            controller.mem.patchLongBoot ( addr, data );
         }
      }
   
      // Same Z80/68K choice as for PATCHNOP, applied to boot memory.
      if ( config.containsKey ( "PATCHBOOTNOP" ) ) {
         if ( cpu.contains ( "Z80" )) {
            for ( int entry = 0; entry < config.get ( "PATCHBOOTNOP" ).size ( ); entry++ ) {
               Integer addr = this.ParamToInteger ( "PATCHBOOTNOP", entry, 0 );
               Integer count = this.ParamToInteger ( "PATCHBOOTNOP", entry, 1 );
               controller.mem.patchNOPBootZ80 ( addr, count );
            }
         }
         else {
            for ( int entry = 0; entry < config.get ( "PATCHBOOTNOP" ).size ( ); entry++ ) {
               Integer addr = this.ParamToInteger ( "PATCHBOOTNOP", entry, 0 );
               Integer count = this.ParamToInteger ( "PATCHBOOTNOP", entry, 1 );
               controller.mem.patchNOPBoot68K ( addr, count );
            }
         }
      }
   
      // BANKBOOT is activated in memory only after the boot ROM, boot RAM and boot patches are in
      // place.
      if ( config.containsKey ( "BANKBOOT" ) ) { controller.mem.activateBANKBOOT ( ); }
   
      // Only the first KEYS line is used, and only when a KEY device exists; its tokens are
      // converted by ParamToCharList and queued in order, e.g. "R U N CR" queues R, U, N and a
      // carriage return.
      if ( config.containsKey ( "KEYS" ) && controller.key != null ) {
         String keylist = config.get ( "KEYS" ).get ( 0 );
         char [ ] chars = this.ParamToCharList ( keylist );
         for ( int pos = 0; pos < chars.length; pos++) {
            controller.key.storeNewKey ( chars [ pos ] );
         }
      }
   
      // Disk images are looked up in a DISKS directory relative to the working directory; each
      // line names a drive number and a file.
      if ( config.containsKey ( "DISK" ) && controller.flo != null ) {
         for ( int entry = 0; entry < config.get ( "DISK" ).size ( ); entry++ ) {
            Integer disk = this.ParamToInteger ( "DISK", entry, 0 );
            // & binds tighter than &&, so the null test short-circuits before the range test
            // unboxes disk; drives outside 0 to 3 are skipped silently. Example: DISK 1 boot.img
            // loads DISKS/boot.img into drive 1.
            if ( disk != null && disk >= 0 & disk <= 3 ) {
               String file = this.ParamToFilename ( "DISK", entry, 1 );
               file = "DISKS"+File.separator+file;
               controller.flo.loadFile ( file, disk );
            }
         }
         // The FLO2 frame, if FRAMES opened one, is refreshed once after all drives are loaded.
         if ( controller.FLO2_Frame != null ) controller.FLO2_Frame.updateDisplay ( );
      }
   
      // Every BP line can list several addresses and each one becomes a breakpoint, e.g. BP 0x400
      // 0x800 adds two.
      if ( config.containsKey ( "BP" ) ) {
         for ( int entry = 0; entry < config.get ( "BP" ).size ( ); entry++ ) {
           int paramcount = this.ParamCount ( config.get ( "BP" ).get ( entry ) );
            for ( int no = 0; no < paramcount; no++ ) {
               Integer addr = this.ParamToInteger ( "BP", entry, no );
               controller.emu.addBreakpoint ( addr );
            }
         }
      }
   
      // Reset comes after memory, patches and BANKBOOT are in place, so the CPU starts from the
      // final memory contents.
      if ( controller.cpu != null ) controller.cpu.reset ( );
   
      // The machine starts running unless the NOAUTOSTART keyword is present; its value is not
      // read.
      if ( !config.containsKey ( "NOAUTOSTART" ) ) controller.doRun ( );
   
      // The shared menu is refreshed last, after devices and run state are set.
      Controller.getCommonMenu ( ).update ( );
   }
   
   
   /**
    * Loads the BOOTROM and ROM files again from the stored map into the existing memory space,
    * with the same parsing as activateConfig; RAM, patches and devices are not touched. Needs
    * readConfigFile and activateConfig to have run, since it uses config and controller.mem.
    */
   public void reloadROMs ( ) {
      
      if ( config.containsKey ( "BOOTROM" ) ) {
         for ( int entry = 0; entry < config.get ( "BOOTROM" ).size ( ); entry++ ) {
            Integer addr1 = this.ParamToInteger ( "BOOTROM", entry, 0 );
            Integer addr2 = this.ParamToInteger ( "BOOTROM", entry, 1 );
            String fname = this.ParamToFilename ( "BOOTROM", entry, 2 );
            controller.mem.setBootROM ( addr1, addr2, fname );
         }
      }
   
      if ( config.containsKey ( "ROM" ) ) {
         for ( int entry = 0; entry < config.get ( "ROM" ).size ( ); entry++ ) {
            Integer addr1 = this.ParamToInteger ( "ROM", entry, 0 );
            Integer addr2 = this.ParamToInteger ( "ROM", entry, 1 );
            String fname = this.ParamToFilename ( "ROM", entry, 2 );
            controller.mem.setROM ( addr1, addr2, fname );
         }
      }
   }
   
   
   /**
    * Validates the map without changing the machine: problems that would break activation go to
    * err, suspicious but usable settings go to warn. The checks are independent of each other, so
    * one run can collect many messages.
    */
   public void analyseConfig ( ) {
      err = new StringBuilder ( );
      warn = new StringBuilder ( );
      // CPU must appear exactly once with one of the five names activateConfig knows; matches
      // tests the whole value, so "68008 fast" fails.
      if ( !config.containsKey ( "CPU" ) ) err.append ( "CPU" ).append ( Controller.bundle.getString ( "CONF_ERR_NOCPU" ) );
      else if ( config.get ( "CPU" ).size ( ) != 1 ) err.append ( "CPU" ).append ( Controller.bundle.getString ( "CONF_ERR_ONLY_ONE" ) );
      else if ( ! config.get ( "CPU" ).get ( 0 ).matches ( "68008|68000|Z80|Z80A|Z80B" ) ) err.append ( "CPU" ).append ( Controller.bundle.getString ( "CONF_ERR_BADCPU" ) );
      // CLOCK only has to parse as a number; its size is not checked.
      if ( config.containsKey ( "CLOCK" ) ) {
         if ( config.get ( "CLOCK" ).size ( ) != 1 ) err.append ( "CLOCK" ).append ( Controller.bundle.getString ( "CONF_ERR_ONLY_ONE" ) );
         else {
            Integer freq = ParamToInteger ( "CLOCK", 0, 0 );
            if ( freq == null ) err.append ( "CLOCK" ).append ( Controller.bundle.getString ( "CONF_ERR_BADCLOCK" ) );
         }
      }
      // MEMORY must be one of the listed decimal sizes; matches needs the whole string, so 1000 or
      // a hex form like 0x400 is rejected.
      if ( config.containsKey ( "MEMORY" ) ) {
         if ( config.get ( "MEMORY" ).size ( ) != 1 ) err.append ( "MEMORY" ).append ( Controller.bundle.getString ( "CONF_ERR_ONLY_ONE" ) );
         else if ( ! config.get ( "MEMORY" ).get ( 0 ).matches ( "64|128|256|512|1024|2048|4096" ) ) err.append ( "MEMORY" ).append ( Controller.bundle.getString ( "CONF_ERR_BADMEMORY" ) );
      }
      
      // A single BANKBOOT parameter must parse; any value other than -56 only warns, and more than
      // one parameter is an error.
      if ( config.containsKey ( "BANKBOOT" ) ) {
         if ( config.get ( "BANKBOOT" ).size ( ) != 1 ) err.append ( "BANKBOOT" ).append ( Controller.bundle.getString ( "CONF_ERR_ONLY_ONE" ) );
         else {
            int paramcount = this.ParamCount ( config.get ( "BANKBOOT" ).get (0) );
            if ( paramcount == 1 ) {
               Integer addr = this.ParamToInteger ( "BANKBOOT", 0, 0 );
               if ( addr == null ) err.append ( "BANKBOOT" ).append ( Controller.bundle.getString ( "CONF_ERR_BASE_BAD" ) );
               else if ( addr != -56L ) warn.append ( "BANKBOOT" ).append ( String.format ( Controller.bundle.getString ( "CONF_ERR_BASE_DIFF" ), addr ) );
            }
            else if ( paramcount > 1 ) err.append ( "BANKBOOT" ).append ( Controller.bundle.getString ( "CONF_ERR_MAX_1PAR" ) );
         }
      }
      // Boot areas without BANKBOOT only produce a warning, and their lines are not checked
      // further.
      if ( config.containsKey ( "BOOTROM" ) & ! config.containsKey ( "BANKBOOT" ) ) {
         warn.append ( "BOOTROM" ).append ( Controller.bundle.getString ( "CONF_ERR_REQUIRED" ) ).append ( "BANKBOOT" ).append ( "\n" );
      }
      else if ( config.containsKey ( "BOOTROM" ) ) {
         boolean romAtZero = false;
         for ( int entry = 0; entry < config.get ( "BOOTROM" ).size ( ); entry++ ) {
            int paramCount = this.ParamCount ( config.get ( "BOOTROM" ).get ( entry ) );
            // Each boot ROM line needs exactly start, end and file.
            if ( paramCount != 3 ) {
               err.append ( "BOOTROM" ).append ( Controller.bundle.getString ( "CONF_ERR_REQ_3PAR" ) );
            }
            else {
               Integer addr1 = this.ParamToInteger ( "BOOTROM", entry, 0 );
               Integer addr2 = this.ParamToInteger ( "BOOTROM", entry, 1 );
               // Comparing an Integer to null does not unbox, so the null test works on null
               // values; the range test runs only in the else branch once both values exist.
               if ( addr1 == null | addr2 == null ) err.append ( "BOOTROM" ).append ( Controller.bundle.getString ( "CONF_ERR_BAD_AREA" ) );
               else if ( addr1 < 0  | addr2 > 0x7FFF ) err.append ( "BOOTROM" ).append ( " - Adressen m\u00fcssen zwischen 0x0000 und 0x7FFF liegen\n" );
               else if ( addr1 == 0 ){ romAtZero = true; }
            }
         }
         // At least one boot ROM has to start at 0; otherwise a warning is added.
         if ( !romAtZero ) warn.append ( "BOOTROM" ).append ( Controller.bundle.getString ( "CONF_ERR_NOCODE_0000" ) );
      }
      // BOOTRAM follows the BOOTROM rules with two parameters, but the warning is reversed: RAM
      // starting at 0 is flagged.
      if ( config.containsKey ( "BOOTRAM" ) & ! config.containsKey ( "BANKBOOT" ) ) {
         warn.append ( "BOOTRAM" ).append ( Controller.bundle.getString ( "CONF_ERR_REQUIRED" ) ).append ( "BANKBOOT" ).append ( "\n" );
      }
      else if ( config.containsKey ( "BOOTRAM" ) ) {
         boolean ramAtZero = false;
         for ( int entry = 0; entry < config.get ( "BOOTRAM" ).size ( ); entry++ ) {
            int paramCount = this.ParamCount ( config.get ( "BOOTRAM" ).get ( entry ) );
            if ( paramCount != 2 ) {
               err.append ( "BOOTRAM" ).append ( Controller.bundle.getString ( "CONF_ERR_REQ_2PAR" ) );
            }
            else {
               Integer addr1 = this.ParamToInteger ( "BOOTRAM", entry, 0 );
               Integer addr2 = this.ParamToInteger ( "BOOTRAM", entry, 1 );
               if ( addr1 == null | addr2 == null ) err.append ( "BOOTRAM" ).append ( Controller.bundle.getString ( "CONF_ERR_BAD_AREA" ) );
               else if ( addr1 < 0  | addr2 > 0x7FFF ) err.append ( "BOOTRAM" ).append ( " - Adressen m\u00fcssen zwischen 0x0000 und 0x7FFF liegen\n" );
               else if ( addr1 == 0 ){ ramAtZero = true; }
            }
         }
         if ( ramAtZero ) warn.append ( "BOOTRAM" ).append ( " - RAM ab Adresse 0x0000 macht keinen Sinn\n" );
      }
      // ROM entries need three parameters; a missing area at 0 is only warned about when no
      // BANKBOOT supplies boot code.
      if ( config.containsKey ( "ROM" ) ) {
         boolean romAtZero = false;
         for ( int entry = 0; entry < config.get ( "ROM" ).size ( ); entry++ ) {
            int paramCount = this.ParamCount ( config.get ( "ROM" ).get ( entry ) );
            if ( paramCount != 3 ) {
               err.append ( "ROM" ).append ( Controller.bundle.getString ( "CONF_ERR_REQ_3PAR" ) );
            }
            else {
               Integer addr1 = this.ParamToInteger ( "ROM", entry, 0 );
               Integer addr2 = this.ParamToInteger ( "ROM", entry, 1 );
               if ( addr1 == null | addr2 == null ) err.append ( "ROM" ).append ( Controller.bundle.getString ( "CONF_ERR_BAD_AREA" ) );
               else if ( addr1 == 0 ){ romAtZero = true; }
            }
         }
         if ( !config.containsKey ( "BANKBOOT" ) & !romAtZero ) warn.append ( "ROM" ).append ( Controller.bundle.getString ( "CONF_ERR_NOCODE_0000" ) );
      }
      // RAM entries need two parseable addresses with start not above end; RAM 0x8000 0x7FFF is
      // rejected, equal bounds pass.
      if ( config.containsKey ( "RAM" ) ) {
         for ( int entry = 0; entry < config.get ( "RAM" ).size ( ); entry++ ) {
            int paramCount = this.ParamCount ( config.get ( "RAM" ).get ( entry ) );
            if ( paramCount != 2 ) {
               err.append ( "RAM" ).append ( Controller.bundle.getString ( "CONF_ERR_REQ_2PAR" ) );
            }
            else {
               Integer addr1 = this.ParamToInteger ( "RAM", entry, 0 );
               Integer addr2 = this.ParamToInteger ( "RAM", entry, 1 );
               if ( addr1 == null || addr2 == null || (addr1 > addr2)) err.append ( "RAM" ).append ( Controller.bundle.getString ( "CONF_ERR_BAD_AREA" ) );
            }
         }
      }
      // Patch lines need exactly an address and a value that both parse; the value's size is not
      // compared with byte, word or long width.
      if ( config.containsKey ( "PATCHBYTE" ) ) {
         for ( int entry = 0; entry < config.get ( "PATCHBYTE" ).size ( ); entry++ ) {
            int paramCount = this.ParamCount ( config.get ( "PATCHBYTE" ).get ( entry ) );
            if ( paramCount != 2 ) {
               err.append ( "PATCHBYTE" ).append ( Controller.bundle.getString ( "CONF_ERR_REQ_2PAR" ) );
            }
            else {
               Integer addr = this.ParamToInteger ( "PATCHBYTE", entry, 0 );
               Integer data = this.ParamToInteger ( "PATCHBYTE", entry, 1 );
               if ( addr == null | data == null  ) err.append ( "PATCHBYTE" ).append ( Controller.bundle.getString ( "CONF_ERR_BAD_DATA" ) );
            }
         }
      }
      if ( config.containsKey ( "PATCHWORD" ) ) {
         for ( int entry = 0; entry < config.get ( "PATCHWORD" ).size ( ); entry++ ) {
            int paramCount = this.ParamCount ( config.get ( "PATCHWORD" ).get ( entry ) );
            if ( paramCount != 2 ) {
               err.append ( "PATCHWORD" ).append ( Controller.bundle.getString ( "CONF_ERR_REQ_2PAR" ) );
            }
            else {
               Integer addr = this.ParamToInteger ( "PATCHWORD", entry, 0 );
               Integer data = this.ParamToInteger ( "PATCHWORD", entry, 1 );
               if ( addr == null | data == null  ) err.append ( "PATCHWORD" ).append ( Controller.bundle.getString ( "CONF_ERR_BAD_DATA" ) );
            }
         }
      }
      if ( config.containsKey ( "PATCHLONG" ) ) {
         for ( int entry = 0; entry < config.get ( "PATCHLONG" ).size ( ); entry++ ) {
            int paramCount = this.ParamCount ( config.get ( "PATCHLONG" ).get ( entry ) );
            if ( paramCount != 2 ) {
               err.append ( "PATCHLONG" ).append ( Controller.bundle.getString ( "CONF_ERR_REQ_2PAR" ) );
            }
            else {
               Integer addr = this.ParamToInteger ( "PATCHLONG", entry, 0 );
               Integer data = this.ParamToInteger ( "PATCHLONG", entry, 1 );
               if ( addr == null | data == null  ) err.append ( "PATCHLONG" ).append ( Controller.bundle.getString ( "CONF_ERR_BAD_DATA" ) );
            }
         }
      }
      // For PATCHNOP the second value is a count and only has to parse.
      if ( config.containsKey ( "PATCHNOP" ) ) {
         for ( int entry = 0; entry < config.get ( "PATCHNOP" ).size ( ); entry++ ) {
            int paramCount = this.ParamCount ( config.get ( "PATCHNOP" ).get ( entry ) );
            if ( paramCount != 2 ) {
               err.append ( "PATCHNOP" ).append ( Controller.bundle.getString ( "CONF_ERR_REQ_2PAR" ) );
            }
            else {
               Integer addr = this.ParamToInteger ( "PATCHNOP", entry, 0 );
               Integer cnt = this.ParamToInteger ( "PATCHNOP", entry, 1 );
               if ( addr == null |cnt == null  ) err.append ( "PATCHNOP" ).append ( Controller.bundle.getString ( "CONF_ERR_BAD_DATA" ) );
            }
         }
      }
      
      // Single-instance devices share one rule set: at most one line, at most one parameter, a
      // parameter that parses, and a warning when it differs from the fallback base activateConfig
      // would use.
      if ( config.containsKey ( "KEY" ) ) {
         if ( config.get ( "KEY" ).size ( ) != 1 ) err.append ( "KEY" ).append ( Controller.bundle.getString ( "CONF_ERR_ONLY_ONE" ) );
         else {
            int paramcount = this.ParamCount ( config.get ( "KEY" ).get (0) );
            if ( paramcount == 1 ) {
               Integer addr = this.ParamToInteger ( "KEY", 0, 0 );
               if ( addr == null ) err.append ( "KEY" ).append ( Controller.bundle.getString ( "CONF_ERR_BAD_ADDR" ) );
               else if ( addr != -152 ) warn.append ( "KEY" ).append ( String.format ( Controller.bundle.getString ( "CONF_ERR_BASE_DIFF" ), addr ) );
            }
            else if ( paramcount > 1 ) err.append ( "KEY" ).append ( Controller.bundle.getString ( "CONF_ERR_MAX_1PAR" ) );
         }
      }
      if ( config.containsKey ( "PROMER" ) ) {
         if ( config.get ( "PROMER" ).size ( ) != 1 ) err.append ( "PROMER" ).append ( Controller.bundle.getString ( "CONF_ERR_ONLY_ONE" ) );
         else {
            int paramcount = this.ParamCount ( config.get ( "PROMER" ).get (0) );
            if ( paramcount == 1 ) {
               Integer addr = this.ParamToInteger ( "PROMER", 0, 0 );
               if ( addr == null ) err.append ( "PROMER" ).append ( Controller.bundle.getString ( "CONF_ERR_BAD_ADDR" ) );
               else if ( addr != -128 ) warn.append ( "PROMER" ).append ( String.format ( Controller.bundle.getString ( "CONF_ERR_BASE_DIFF" ), addr ) );
            }
            else if ( paramcount > 1 ) err.append ( "PROMER" ).append ( Controller.bundle.getString ( "CONF_ERR_MAX_1PAR" ) );
         }
      }
      if ( config.containsKey ( "CAS" ) ) {
         if ( config.get ( "CAS" ).size ( ) != 1 ) err.append ( "CAS" ).append ( Controller.bundle.getString ( "CONF_ERR_ONLY_ONE" ) );
         else {
            int paramcount = this.ParamCount ( config.get ( "CAS" ).get (0) );
            if ( paramcount == 1 ) {
               Integer addr = this.ParamToInteger ( "CAS", 0, 0 );
               if ( addr == null ) err.append ( "CAS" ).append ( Controller.bundle.getString ( "CONF_ERR_BAD_ADDR" ) );
               else if ( addr != -54 ) warn.append ( "CAS" ).append ( String.format ( ( Controller.bundle.getString ( "CONF_ERR_BASE_DIFF" )), addr ) );
            }
            else if ( paramcount > 1 ) err.append ( "CAS" ).append ( Controller.bundle.getString ( "CONF_ERR_MAX_1PAR" ) );
         }
      }
      if ( config.containsKey ( "FLO2" ) ) {
         if ( config.get ( "FLO2" ).size ( ) != 1 ) err.append ( "FLO2" ).append ( Controller.bundle.getString ( "CONF_ERR_ONLY_ONE" ) );
         else {
            int paramcount = this.ParamCount ( config.get ( "FLO2" ).get (0) );
            if ( paramcount == 1 ) {
               Integer addr = this.ParamToInteger ( "FLO2", 0, 0 );
               if ( addr == null ) err.append ( "FLO2" ).append ( Controller.bundle.getString ( "CONF_ERR_BAD_ADDR" ) );
               else if ( addr != -64 ) warn.append ( "FLO2" ).append ( String.format ( Controller.bundle.getString ( "CONF_ERR_BASE_DIFF" ), addr ) );
            }
            else if ( paramcount > 1 ) err.append ( "FLO2" ).append ( Controller.bundle.getString ( "CONF_ERR_MAX_1PAR" ) );
         }
      }
      if ( config.containsKey ( "CENT" ) ) {
         if ( config.get ( "CENT" ).size ( ) != 1 ) err.append ( "CENT" ).append ( Controller.bundle.getString ( "CONF_ERR_ONLY_ONE" ) );
         else {
            int paramcount = this.ParamCount ( config.get ( "CENT" ).get (0) );
            if ( paramcount == 1 ) {
               Integer addr = this.ParamToInteger ( "CENT", 0, 0 );
               if ( addr == null ) err.append ( "CENT" ).append ( Controller.bundle.getString ( "CONF_ERR_BAD_ADDR" ) );
               else if ( addr != -184 ) warn.append ( "CENT" ).append ( String.format ( Controller.bundle.getString ( "CONF_ERR_BASE_DIFF" ), addr ) );
            }
            else if ( paramcount > 1 ) err.append ( "CENT" ).append ( Controller.bundle.getString ( "CONF_ERR_MAX_1PAR" ) );
         }
      }
      // IOE and IOEUSB get the count and parse checks but no comparison with a fallback base.
      if ( config.containsKey ( "IOE" ) ) {
         if ( config.get ( "IOE" ).size ( ) != 1 ) err.append ( "IOE" ).append ( Controller.bundle.getString ( "CONF_ERR_ONLY_ONE" ) );
         else {
            int paramcount = this.ParamCount ( config.get ( "IOE" ).get (0) );
            if ( paramcount == 1 ) {
               Integer addr = this.ParamToInteger ( "IOE", 0, 0 );
               if ( addr == null ) err.append ( "IOE" ).append ( Controller.bundle.getString ( "CONF_ERR_BAD_ADDR" ) );
            }
            else if ( paramcount > 1 ) err.append ( "IOE" ).append ( Controller.bundle.getString ( "CONF_ERR_MAX_1PAR" ) );
         }
      }
      if ( config.containsKey ( "IOEUSB" ) ) {
         if ( config.get ( "IOEUSB" ).size ( ) != 1 ) err.append ( "IOEUSB" ).append ( Controller.bundle.getString ( "CONF_ERR_ONLY_ONE" ) );
         else {
            int paramcount = this.ParamCount ( config.get ( "IOEUSB" ).get (0) );
            if ( paramcount == 1 ) {
               Integer addr = this.ParamToInteger ( "IOEUSB", 0, 0 );
               if ( addr == null ) err.append ( "IOEUSB" ).append ( Controller.bundle.getString ( "CONF_ERR_BAD_ADDR" ) );
            }
            else if ( paramcount > 1 ) err.append ( "IOEUSB" ).append ( Controller.bundle.getString ( "CONF_ERR_MAX_1PAR" ) );
         }
      }
      // Both GDP keywords together is an error because they share one controller field.
      if ( config.containsKey ( "GDP64K" ) & config.containsKey ( "GDP64HS" ) ) err.append ( Controller.bundle.getString ( "CONF_ERR_BOTH_GDP" ) );
      if ( config.containsKey ( "GDP64K" ) ) {
         if ( config.get ( "GDP64K" ).size ( ) != 1 ) err.append ( "GDP64K" ).append ( Controller.bundle.getString ( "CONF_ERR_ONLY_ONE" ) );
         else {
            int paramcount = this.ParamCount ( config.get ( "GDP64K" ).get (0) );
            // Any count other than one to three, zero included, reaches the default branch and is
            // reported.
            switch ( paramcount ) {
               case 1 -> {
                  Integer addr = this.ParamToInteger ( "GDP64K", 0, 0 );
                  if ( addr == null ) err.append ( "GDP64K" ).append ( Controller.bundle.getString ( "CONF_ERR_BAD_ADDR" ) );
                  else if ( addr != -144 ) warn.append ( "GDP64K" ).append ( String.format ( Controller.bundle.getString ( "CONF_ERR_BASE_DIFF" ), addr ) );
               }
               // Two parameters are double resolution factors, each within 1.0 to 3.0 inclusive,
               // e.g. "1.5 2" passes and "0.5 1" fails.
               case 2 -> { 
                  Double xres = this.ParamToDouble ( "GDP64K", 0, 0 );
                  Double yres = this.ParamToDouble ( "GDP64K", 0, 1 );
                  if ( xres == null | yres == null ) err.append ( "GDP64K" ).append ( Controller.bundle.getString ( "CONF_ERR_GDPRES" ) );
                  else if ( xres < 1. | xres > 3. | yres < 1. | yres > 3. ) err.append ( "GDP64K" ).append ( Controller.bundle.getString ( "CONF_ERR_GDPRES" ) );
               }
               // Three parameters combine both checks, so one line can produce a resolution error
               // and an address message.
               case 3 -> {
                  Double xres = this.ParamToDouble ( "GDP64K", 0, 0 );
                  Double yres = this.ParamToDouble ( "GDP64K", 0, 1 );
                  Integer addr = this.ParamToInteger ( "GDP64K", 0, 2 );
                  if ( xres == null | yres == null ) err.append ( "GDP64K" ).append ( Controller.bundle.getString ( "CONF_ERR_GDPRES" ) );
                  else if ( xres < 1. | xres > 3. | yres < 1. | yres > 3. ) err.append ( "GDP64K" ).append ( Controller.bundle.getString ( "CONF_ERR_GDPRES" ) );
                  if ( addr == null ) err.append ( "GDP64K" ).append ( Controller.bundle.getString ( "CONF_ERR_BAD_ADDR" ) );
                  else if ( addr != -144 ) warn.append ( "GDP64K" ).append ( String.format ( Controller.bundle.getString ( "CONF_ERR_BASE_DIFF" ), addr ) );
               }
               default -> {
                  err.append ( "GDP64K" ).append ( Controller.bundle.getString ( "CONF_ERR_MAX_3PAR" ) );
               }
            }
         }
      }
      if ( config.containsKey ( "GDP64HS" ) ) {
         if ( config.get ( "GDP64HS" ).size ( ) != 1 ) err.append ( "GDP64HS" ).append ( Controller.bundle.getString ( "CONF_ERR_ONLY_ONE" ) );
         else {
            int paramcount = this.ParamCount ( config.get ( "GDP64HS" ).get (0) );
            switch ( paramcount ) {
               case 1 -> {
                  Integer addr = this.ParamToInteger ( "GDP64HS", 0, 0 );
                  if ( addr == null ) err.append ( "GDP64HS" ).append ( Controller.bundle.getString ( "CONF_ERR_BAD_ADDR" ) );
                  else if ( addr != -144 ) warn.append ( "GDP64HS" ).append ( String.format ( Controller.bundle.getString ( "CONF_ERR_BASE_DIFF" ), addr ) );
               }
               case 2 -> { 
                  Integer xres = this.ParamToInteger ( "GDP64HS", 0, 0 );
                  Integer yres = this.ParamToInteger ( "GDP64HS", 0, 1 );
                  // | binds tighter than ||, so this reads null or null or (range test); the null
                  // tests short-circuit before any unboxing. Factors must be whole numbers from 1
                  // to 4.
                  if ( xres == null || yres == null || xres < 1 | xres > 4 | yres < 1 | yres > 4 ) err.append ( "GDP64HS" ).append ( Controller.bundle.getString ( "CONF_ERR_GDPRES" ) );
               }
               case 3 -> {
                  Integer xres = this.ParamToInteger ( "GDP64HS", 0, 0 );
                  Integer yres = this.ParamToInteger ( "GDP64HS", 0, 1 );
                  Integer addr = this.ParamToInteger ( "GDP64HS", 0, 2 );
                  if ( xres == null | yres == null ) err.append ( "GDP64HS" ).append ( Controller.bundle.getString ( "CONF_ERR_GDPRES" ) );
                  else if ( xres < 1 | xres > 4 | yres < 1 | yres > 4 ) err.append ( "GDP64HS" ).append ( Controller.bundle.getString ( "CONF_ERR_GDPRES" ) );
                  if ( addr == null ) err.append ( "GDP64HS" ).append ( Controller.bundle.getString ( "CONF_ERR_BAD_ADDR" ) );
                  else if ( addr != -144 ) warn.append ( "GDP64HS" ).append ( String.format ( Controller.bundle.getString ( "CONF_ERR_BASE_DIFF" ), addr ) );
               }
               default -> {
                  err.append ( "GDP64HS" ).append ( Controller.bundle.getString ( "CONF_ERR_MAX_3PAR" ) );
               }
            }
         }
      }
   }
   
   
   /**
    * Counts whitespace-separated tokens. The isEmpty test is needed because splitting an empty
    * string yields one empty token. Example: "0x0000 0x7FFF" gives 2, "" gives 0.
    */
   private int ParamCount ( String params ) {
      if ( params.isEmpty ( ) ) return 0;
      else return params.split ( "\\s+" ).length;
   }
   
   
   /**
    * Parses token number param of the given entry; returns null when that token is not a number,
    * and an index beyond the token count throws, which is why analyseConfig checks counts first.
    */
   private Integer ParamToInteger ( String key, int entry, int param ) {
      String paramstr = config.get ( key ).get ( entry );
      String [ ] params = paramstr.split ( "\\s+" );
      return StringToInteger ( params [ param ] );
   }
   
   
   /**
    * Same lookup as ParamToInteger but parsed with Double.valueOf, so "2" and "1.5" both work; an
    * unparsable token gives null.
    */
   private Double ParamToDouble ( String key, int entry, int param ) {
      String paramstr = config.get ( key ).get ( entry );
      String [ ] params = paramstr.split ( "\\s+" );
      return StringToDouble ( params [ param ] );
   }
   
   
   /**
    * Returns the raw token without conversion, e.g. token 1 of "CPU FLO2 GDP" is FLO2.
    */
   private String ParamToString ( String key, int entry, int param ) {
      String paramstr = config.get ( key ).get ( entry );
      String [ ] params = paramstr.split ( "\\s+" );
      return params [ param ];
   }
   
   
   /**
    * Splits like ParamCount but keeps quoted text together and drops the quotes, so a file name
    * with spaces can be written in quotes. Example: 0 0x7FFF "boot rom.bin" gives tokens 0, 0x7FFF
    * and boot rom.bin, and index 2 returns boot rom.bin.
    */
   private String ParamToFilename ( String key, int entry, int param ) {
      String paramstr = config.get ( key ).get ( entry );
      List<String> params = new ArrayList<>();
      // Alternatives are tried in order: double-quoted text in group 1, single-quoted text in
      // group 2, otherwise any run of non-space characters.
      Matcher matcher = Pattern.compile("\"([^\"]*)\"|'([^']*)'|\\S+").matcher(paramstr);

      while (matcher.find()) {
         if (matcher.group(1) != null) {
            params.add(matcher.group(1));
            
         } else if (matcher.group(2) != null) {
            params.add(matcher.group(2));
            
         } else {
            params.add(matcher.group());
         }
      }
      return params.get(param);
   }
  
   
   /**
    * Converts a whitespace-separated key list into characters: CR and LF in any case become 0x0D
    * and 0x0A, 0x-prefixed tokens are read as hex codes, single-character tokens are taken
    * literally, and every other token is dropped. Example: "a 0x41 CR" gives a, A and 0x0D.
    */
   public char[] ParamToCharList(String input) {
      List<Character> charList = new ArrayList<>();
      String[] parts = input.split("\\s+"); // split on whitespace

      for (String part : parts) {
         if (part.toUpperCase().equals("CR")) {
            charList.add((char) 0x0D);
         } else if (part.toUpperCase().equals("LF")) {
            charList.add((char) 0x0A);
         } else if (part.toUpperCase().startsWith("0X")) {
            try {
               // A bad hex token such as 0xZZ throws here and is skipped by the empty catch; the
               // char cast keeps only the low 16 bits, so 0x10041 also becomes A.
               int value = Integer.parseInt(part.substring(2), 16);
               charList.add((char) value);
            } catch (NumberFormatException ignored) {
            }
         } else if (part.length() == 1) {
            charList.add(part.charAt(0));
         }
      }

      // Copies into a primitive array, because a List of Character cannot be turned into char[]
      // directly.
      char[] result = new char[charList.size()];
      for (int i = 0; i < charList.size(); i++) {
         result[i] = charList.get(i);
      }

      return result;
   }
   
   
   /**
    * Accepts hexadecimal with 0x, binary with 0b (either case) or decimal, and returns null on a
    * parse error, including a bare "0x". Parsing goes through long and then truncates to int, so
    * 0xFFFFFFFF returns -1 while 0x8000 returns 32768.
    */
   private Integer StringToInteger ( String str ) {
      try {
         if ( str.toUpperCase ( ).startsWith ( "0X" ) ) { return (int)Long.parseLong ( str.substring ( 2 ), 16 ); }         
         if ( str.toUpperCase ( ).startsWith ( "0B" ) ) { return (int)Long.parseLong ( str.substring ( 2 ), 2 ); }
         return (int)Long.parseLong ( str );
      } catch ( NumberFormatException e ) { return null; }
   }
      
   
   private Double StringToDouble ( String str ) {
      try {
         return Double.valueOf ( str );
      } catch ( NumberFormatException e ) { return null; }
   }
   
   
   /**
    * Whitespace-only text counts as no error, because the message is trimmed before the test.
    */
   public boolean hasErrors() {
      String msg = err.toString().trim();
      return !msg.isEmpty();
   }
   
   
   public String getErrorText() {
      return err.toString();
   }
   
   
   public boolean hasWarnings() {
      String msg = warn.toString().trim();
      return !msg.isEmpty();
   }
   
   
   public String getWarnText() {
      return warn.toString();
   }
   
   
   /**
    * Rebuilds the map from the file named filename plus .txt in NKCEmu/CONFIG under the user home.
    * A missing DEFAULT file ends the program; any other missing file clears the stored
    * LastConfiguration preference and restarts the application. Read errors show a dialog, clear
    * the preference and exit.
    */
   public void readConfigFile ( String filename ) {
      config = new HashMap <> ( );
      String userHome = Controller.getUserHome ( );
      // Example: filename Z80 reads <user home>/NKCEmu/CONFIG/Z80.txt.
      String relPath = userHome + File.separator + "NKCEmu"+File.separator + "CONFIG" + File.separator + filename + ".txt";
      File configFile = new File( relPath );
      if ( ! configFile.exists ( ) ) {
         // Compared in upper case, so default or Default are treated the same.
         if ( "DEFAULT".equals ( filename.toUpperCase ( ) ) ) {
            Object [] options = { "OK" };
            JOptionPane.showOptionDialog ( null, "Die Konfigurationsdatei DEFAULT.txt wurde nicht gefunden.\n\nDie Emulation wird beendet.", "NKC Emulator Fehler", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options [ 0 ] );
            System.exit ( 0 );
         }
         else {
            Object [] options = { "OK" };
            JOptionPane.showOptionDialog ( null, "Die zuvor verwendete Konfigurationsdatei \n\n" + relPath + "\n\nwurde nicht gefunden.\n\nDie Emulation wird mit Standardeinstellungen neu gestartet.", "NKC Emulator Fehler", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options [ 0 ] );
            Preferences prefs = Preferences.userNodeForPackage ( Controller.class );
            prefs.remove ( "LastConfiguration" ); 
            RestartSupport.restartApp ( );
         }
      }
      try ( BufferedReader br = new BufferedReader( new FileReader ( relPath ) ) ) {
         String line;
         while ( ( line = br.readLine( ) ) != null ) {
            // Blank lines and lines that, after trimming, start with * or // are skipped.
            if ( line.trim ( ).isEmpty ( ) || line.trim ( ).startsWith ( "*" ) || line.trim ( ).startsWith ( "//" ) ) continue;
            // An inline // cuts off the rest of the line; "CPU 68008 // main" keeps "CPU 68008".
            if ( line.contains ( "//" ) ) line = line.substring ( 0, line.indexOf ( "//" ) ).trim ( );
            // Limit 2 splits only at the first whitespace run, so the keyword is separated and all
            // parameters stay in one string with their inner spacing.
            String [ ] parts = line.split ( "\\s+", 2 );
            for ( int i = 0; i < parts.length; i++ ) { parts [ i ] = parts [ i ].trim ( ); }
            // A repeated keyword appends to its list instead of replacing it.
            if ( parts.length >= 2 ) {
               if ( config.containsKey ( parts [ 0 ] ) ) {
                  config.get ( parts [ 0 ] ).add ( parts [ 1 ] );
               }
               else {
                  ArrayList<String> values = new ArrayList<> ( );
                  values.add ( parts [ 1 ] );
                  config.put ( parts [ 0 ], values );
               }
            }
            else if ( parts.length == 1 ) {
               // A bare keyword such as NOAUTOSTART is stored with an empty value so containsKey
               // still finds it.
               if ( config.containsKey ( parts [ 0 ] ) ) {
                  config.get ( parts [ 0 ] ).add ( "" );
               }
               else {
                  ArrayList<String> values = new ArrayList<> ( );
                  values.add ( "" );
                  config.put ( parts [ 0 ], values );
               }
            }
         }
      } catch ( IOException e ) {
         Object [] options = { "OK" };
         JOptionPane.showOptionDialog ( null, "Beim Laden der Konfigurationsdatei \n\n  " + relPath + "\n\nist ein Fehler aufgetreten. \n\nDie Emulation wird beendet.", "NKC Emulator Fehler", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options [ 0 ] );
         Preferences prefs = Preferences.userNodeForPackage ( Controller.class );
         prefs.remove ( "LastConfiguration" ); 
         System.exit( 0 );
      }
   }
   
   
   /**
    * Lists configuration names for selection: every file ending in .txt in any case inside the
    * CONFIG folder, with the extension removed, in natural String order. Exits when the folder is
    * missing or cannot be read.
    */
   public List <String> getConfigFiles ( ) {
      String userHome = Controller.getUserHome ( );
      Path dir = Paths.get(userHome, "NKCEmu", "CONFIG");
      if (!Files.isDirectory(dir)) {
         System.err.println("Das angegebene Verzeichnis existiert nicht oder ist ung\u00fcltig.");
         System.exit(0);
         // System.exit does not return normally; this return only satisfies the compiler.
         return List.of();
      }
      // DEFAULT is hidden whenever the stored last configuration is something else. Example: files
      // DEFAULT.txt and Z80.TXT with last configuration Z80 give [Z80]; with DEFAULT stored or
      // nothing stored both names are listed.
      boolean hideDefault = ! Controller.preferences.get ( "LastConfiguration", "DEFAULT" ).equals ( "DEFAULT" );
      try ( Stream<Path> stream = Files.list( dir ) ) {
         return stream
                 .filter(p -> p.getFileName().toString().toUpperCase().endsWith(".TXT"))
                 .filter( p -> hideDefault == false || ( ! p.getFileName ( ).toString ( ).equalsIgnoreCase ( "DEFAULT.TXT" ) ) )
                 .map(p -> {
                    // Only the last dot is cut, so my.cfg.txt becomes my.cfg; a name whose only
                    // dot is its first character is kept whole.
                    String full = p.getFileName().toString();
                    int dot = full.lastIndexOf('.');
                    return (dot > 0) ? full.substring(0, dot) : full;
                 })
                 .sorted()
                 .collect(Collectors.toList());
      } catch ( IOException e ) {
         // Read failures are only reported on standard error before the program exits.
         System.err.println ( "Fehler beim Lesen des Verzeichnisses: " + e.getMessage ( ) );
         System.exit ( 0 );
         return List.of ( );
      }
   }
   
}
