/*
 * Fills the "entryentity" grid with candidate fields and returns the rows the user selects to the
 * parent form when "btnok" is clicked. The custom parameter "entityName" chooses the source of the
 * rows. A value without a dot is read as an entity number, and EntityMetaHelper fills the grid
 * from that entity's metadata. A value with a dot is loaded as a CustomShowFieldInterface class
 * through its no-arg constructor, and each ShowFieldModel it returns becomes one row of showname,
 * shownumber and showdatatype.
 */
package kd.macc.faf.designer;

import java.lang.reflect.Constructor;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.macc.faf.helper.EntityMetaHelper;

import org.apache.commons.lang3.StringUtils;

public class FAFAggregationAttributeFormPlugin extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click() would not receive the confirm button's events.
        this.addClickListeners(new String[] { "btnok" });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String entityNumber = (String)fsp.getCustomParam("entityName");
        // A null parameter leaves the grid empty. A blank value without a dot matches neither
        // branch and also leaves it empty.
        if (entityNumber != null) {
            if (StringUtils.isNoneBlank(entityNumber) && !entityNumber.contains(".")) {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                EntityMetaHelper.initEntryEntity(dataEntityType, (AbstractFormDataModel)this.getModel(), this.getView(), null);
            } else if (entityNumber.contains(".")) {
                // 含"."时视为 CustomShowFieldInterface 实现类的全类名
                FAFAggregationAttributeFormPlugin.CustomShowFieldInterface instance = this.getInstance(entityNumber);
                // The returned list is iterated directly, so an implementation must return a list,
                // possibly empty, rather than null.
                List<ShowFieldModel> showFieldModels = instance.setShowField();
                // Opens an init bracket on the model, which both branches below close with endInit
                // whether or not any rows were built.
                this.getModel().beginInit();
                // Values passed to addRow are positional and must follow the order of the three
                // addField calls: name, number, data type.
                TableValueSetter vs = new TableValueSetter(new String[0]);
                vs.addField("showname", new Object[0]);
                vs.addField("shownumber", new Object[0]);
                vs.addField("showdatatype", new Object[0]);
                for (ShowFieldModel showFieldModel : showFieldModels) {
                    String showName = showFieldModel.showName;
                    String showNumber = showFieldModel.showNumber;
                    String showdatatype = showFieldModel.showDatatype;
                    vs.addRow(new Object[]{showName,showNumber,showdatatype});
                }
                int count = vs.getCount();
                // The grid view is refreshed only when rows were created. With zero rows the model
                // just leaves init mode.
                if (count > 0) {
                    ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("entryentity", vs);
                    this.getModel().endInit();
                    this.getView().updateView("entryentity");
                } else {
                    this.getModel().endInit();
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        if ("btnok".equals(control.getKey())) {

            EntryGrid entryEntity = (EntryGrid) this.getControl("entryentity");
            // Holds the indexes of the selected rows. With nothing selected, an empty collection
            // is returned to the parent.
            int[] rowIndex = entryEntity.getSelectRows();
             AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (int index : rowIndex) {
                DynamicObject selectRow = model.getEntryEntity("entryentity", index);
                rows.add(selectRow);
            }
            this.getView().returnDataToParent(rows);
            // Clears the model's changed flag before the view closes.
            this.getModel().setDataChanged(false);
            this.getView().close();
        }
    }

    /**
     * Maps reflection failures to three localized business errors: class not found, no public
     * no-arg constructor, and any other failure. A class that does not implement the interface
     * fails the implicit cast and lands in the last case.
     */
    private FAFAggregationAttributeFormPlugin.CustomShowFieldInterface getInstance(String className){
        try {
            Class<? extends CustomShowFieldInterface> aClass = (Class<? extends CustomShowFieldInterface>) Class.forName(className);
            Constructor<? extends CustomShowFieldInterface> constructor = aClass.getConstructor();
            CustomShowFieldInterface newInstance = constructor.newInstance();
            return newInstance;
        } catch (ClassNotFoundException e) {
            throw new KDBizException(ResManager.loadKDString("参数CustomShowFieldInterface需为继承CustomShowFieldInterface的代理类全类名", "FAFAggregationAttributeFormPlugin_0", "macc-faf-formplugin", new Object[0]));
        } catch (NoSuchMethodException e) {
            throw new KDBizException(ResManager.loadKDString("代理类需提供无参构造方法", "FAFAggregationAttributeFormPlugin_1", "macc-faf-formplugin", new Object[0]));
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("代理类构造异常", "FAFAggregationAttributeFormPlugin_2", "macc-faf-formplugin", new Object[0]));
        }

    }
    /**
     * Implementations are created through getConstructor(), so each needs a public no-arg
     * constructor.
     */
    @FunctionalInterface
    public interface CustomShowFieldInterface {
        List<ShowFieldModel> setShowField();
    }
    /**
     * The fields are package-private and are read directly by afterCreateNewData. There are no
     * getters.
     */
    public static class ShowFieldModel {
        String showName;
        String showNumber;
        String showDatatype;

        public ShowFieldModel(String showName, String showNumber, String showDatatype) {
            this.showName = showName;
            this.showNumber = showNumber;
            this.showDatatype = showDatatype;
        }


    }
    }
