/*
 * JNIWrapper structure made of four consecutive unsigned 32-bit fields (read, write, execute and
 * all), laid out in the order given to init.
 */
package com.beldevex.platform.shared.util.windows.structs;

import com.jniwrapper.Parameter;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;

public class GENERIC_MAPPING extends Structure

	{
		private UInt32 GenericRead;
		private UInt32 GenericWrite;
		private UInt32 GenericExecute;
		private UInt32 GenericAll;
		{
			GenericRead   = new UInt32();
			GenericWrite   = new UInt32();
			GenericExecute   = new UInt32();
			GenericAll   = new UInt32();
		}
	
		public GENERIC_MAPPING()
		{
			super();
			init(new Parameter[] {
				GenericRead,GenericWrite,GenericExecute,GenericAll
				});
		}
		
		/**
		 * These constructors lay out the caller's parameters instead of the four fields, so the
		 * accessors do not reach that layout.
		 */
		public GENERIC_MAPPING(Parameter[] param, short alignment)
		{
			super(param, alignment);
			init(param, alignment);
		}
		
		public GENERIC_MAPPING(Parameter[] param)
		{
			super(param);
			init(param);
		}
		/**
		 * Setters copy the value into the registered UInt32 rather than replacing it, so the
		 * object bound to the layout stays the same; getters return that live object.
		 */
		public void setGenericRead(UInt32 GenericRead) {
			this.GenericRead.setValue(GenericRead.getValue());
			}
		
		public UInt32 getGenericRead() {
			return this.GenericRead;
			}
		public void setGenericWrite(UInt32 GenericWrite) {
			this.GenericWrite.setValue(GenericWrite.getValue());
			}
		
		public UInt32 getGenericWrite() {
			return this.GenericWrite;
			}
		public void setGenericExecute(UInt32 GenericExecute) {
			this.GenericExecute.setValue(GenericExecute.getValue());
			}
		
		public UInt32 getGenericExecute() {
			return this.GenericExecute;
			}
		public void setGenericAll(UInt32 GenericAll) {
			this.GenericAll.setValue(GenericAll.getValue());
			}
		
		public UInt32 getGenericAll() {
			return this.GenericAll;
			}
	}
