/*
 * JNIWrapper structure of a 32-bit group count followed by a ComplexArray of SidAndAttributes. The
 * instance initializer lays it out with an empty array, and setGroups rebuilds the layout around a
 * new array.
 */
package com.beldevex.platform.shared.util.windows.structs;

import com.jniwrapper.ComplexArray;
import com.jniwrapper.Parameter;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;
import com.jniwrapper.win32.security.SidAndAttributes;

public class TokenGroups extends Structure
    {
        private UInt32 GroupCount;
        private SidAndAttributes[] Groups;
        {
            GroupCount = new UInt32();
            Groups = new SidAndAttributes[0];

            init(new Parameter[]
                 {
                    getGroupCount(),
                    new ComplexArray(Groups)
                 });
        }

        public TokenGroups()
        {
            super();
        }

        /**
         * this() builds the empty layout first, then initFrom copies the other structure's
         * contents into it.
         */
        public TokenGroups(TokenGroups that)
        {
            this();
            this.initFrom(that);
        }

        /**
         * Copies the value into the field registered with the layout instead of replacing it, so
         * the layout keeps seeing the count.
         */
        public void setGroupCount(UInt32 groupCount) {
            this.GroupCount.setValue(groupCount.getValue());
            }

        public UInt32 getGroupCount() {
            return this.GroupCount;
            }
        /**
         * The native layout is made again, so the new entries follow the count.
         */
        public void setGroups(SidAndAttributes[] groups) {
            this.Groups=groups;
            init(new Parameter[]{GroupCount, new ComplexArray(groups)});
            }

        /**
         * Returns the array passed to the last setGroups, or the empty initial one.
         */
        public SidAndAttributes[] getGroups() {
            return this.Groups;
            }
    }
