/*
 * Walks every CPU name CpuTyp offers and checks that each bootloader size label matches
 * getBootloaderBytes for its index and that setting those bytes gives the same index back. A
 * UserSpecified type must then keep 1536 bytes through index and back.
 */
package at.daltavan.sx.EasyProgrammer.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CpuTypTest {

    @Test
    void everyPartListsItsBootloaderSizesAndTheirIndex() throws Exception {
        CpuTyp cpu = new CpuTyp(CpuTyp.Typ.Atmega328P);
        for (String name : cpu.getAvailableNames()) {
            cpu.setTyp(name);
            String[] sizes = cpu.getAvailableBootloaderSizes();
            for (int index = 0; index < sizes.length; index++) {
                int bytes = cpu.getBootloaderBytes(index);
                // The label for 0 bytes is "No Bootloader", otherwise for example "2048 Bytes";
                // the part name is the message, so a failure names its part.
                assertEquals(sizes[index], bytes == 0 ? "No Bootloader" : bytes + " Bytes", name);
                cpu.setBootloaderSize(bytes);
                assertEquals(index, cpu.getBootloaderSizeIndex(), name);
            }
        }
        cpu.setTyp(CpuTyp.Typ.UserSpecified);
        cpu.setBootloaderSize(1536);
        assertEquals(1536, cpu.getBootloaderBytes(cpu.getBootloaderSizeIndex()));
    }
}
