/*
 * Serializable bean holding four strings: name, href, ico and sel. Each has a plain getter and
 * setter with no checks, and every field stays null until it is set.
 */
package com.alsatro.fms;

import java.io.Serializable;

public class NavigationBody implements Serializable {

        private String name;
        private String href;
        private String ico;
        private String sel;

        public String getName() {
                return name;
        }

        public String getHref() {
                return href;
        }

        public String getIco() {
                return ico;
        }

        public String getSel() {
                return sel;
        }

        public void setName(String name) {
                this.name = name;
        }

        public void setHref(String href) {
                this.href = href;
        }

        public void setIco(String ico) {
                this.ico = ico;
        }

        public void setSel(String sel) {
                this.sel = sel;
        }
}
