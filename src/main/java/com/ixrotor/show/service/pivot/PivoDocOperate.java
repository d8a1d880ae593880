/*
 * Provides a pivot-report document operation class whose overrides hold no logic. Every
 * String-returning method returns null and every void method returns at once, so nothing is read
 * from or written to any configuration document here.
 */
package com.ixrotor.show.service.pivot;

import com.ixrotor.show.service.ADocOperate;

/**
 * Callers that use this class through ADocOperate must handle null results from all of its String
 * methods. They must not expect filter, sort, print, field, column-hide or basic settings to be
 * saved.
 */
public class PivoDocOperate extends ADocOperate {
    @Override
    public String readSingleFieldInfoGroup() throws Exception {
        return null;
    }

    @Override
    public String saveSingleFieldInfoGroup() throws Exception {
        return null;
    }

    @Override
    public String getFilterInfo() throws Exception {
        return null;
    }

    @Override
    public void setFilterInfo() throws Exception {

    }

    @Override
    public String getPrintInfo() throws Exception {
        return null;
    }

    @Override
    public String setPrintInfo() throws Exception {
        return null;
    }

    @Override
    public String getFieldInfo() throws Exception {
        return null;
    }

    @Override
    public void updateConfigDoc() {

    }

    @Override
    public String getSortInfo() throws Exception {
        return null;
    }

    @Override
    public String setSortInfo() throws Exception {
        return null;
    }

    @Override
    public String getBasicInfo() throws Exception {
        return null;
    }

    @Override
    public String setBasicInfo() throws Exception {
        return null;
    }

    @Override
    public String updataXML() throws Exception {
        return null;
    }

    @Override
    public String cancelColHide() throws Exception {
        return null;
    }

    @Override
    public String setColHide() throws Exception {
        return null;
    }

    @Override
    public String configDoc2String() throws Exception {
        return null;
    }

    @Override
    public String readSingleFieldInfoDetail() throws Exception {
        return null;
    }

    @Override
    public String saveSingleFieldInfoDetail() throws Exception {
        return null;
    }
}
