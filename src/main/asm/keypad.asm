; keypad.rom: a 16 KB-page cartridge for slot 2 page 1. It prints a line of text and shows
; which keypad key (2, 4, 5, 6, 8: keyboard row 8) is held.
; Build: z80asm -o ../resources/keypad.rom keypad.asm

CHPUT:  equ 0x00a2              ; BIOS: print the character in A
INITXT: equ 0x006c              ; BIOS: 40-column text screen
POSIT:  equ 0x00c6              ; BIOS: cursor to column H, row L
SNSMAT: equ 0x0141              ; BIOS: keyboard row A into A, active low

        org 0x4000
        db "AB"
        dw init
        dw 0, 0, 0, 0, 0, 0

init:   call INITXT
        ld hl, 0x0101
        call POSIT
        ld hl, msg
text:   ld a, (hl)
        or a
        jr z, loop
        call CHPUT
        inc hl
        jr text

loop:   ei
        halt
        ld a, 8
        call SNSMAT
        ld d, a
        ld e, ' '
        ld hl, keys
        ld b, 5
find:   ld a, (hl)              ; the key's bit in row 8
        inc hl
        and d
        jr nz, next
        ld e, (hl)              ; held: its digit
next:   inc hl
        djnz find
        ld hl, 0x0603
        call POSIT
        ld a, e
        call CHPUT
        jr loop

keys:   db 0x20, "2", 0x10, "4", 0x01, "5", 0x80, "6", 0x40, "8"
msg:    db "Hold keypad 2 4 5 6 8", 13, 10, 10
        db "Key", 0x3a, 0
