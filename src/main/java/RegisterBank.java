/**
 * Holds sixteen int registers reached through a selected index; writing register 7 forces its bit
 * 7 on, and register 14 always reads 0xff.
 */
public final class RegisterBank{
	int index;
	int values[];

	public RegisterBank() {
		values=new int[16];
	}
	
	public final void write(int value) {
		values[index]=value;
		if(index==7) values[index]|=(1<<7);
	}
	
	public final void select(int newindex) {
		if(newindex<16) index=newindex;
	}
	
	public final int read() {
		return index==14?0xff:values[index];
	}
}
