/*
 * Builds the XmlParser used to read generator configuration files, binding each XML tag name to an
 * item class: generator-config to the GeneratorConfig root and the six other tags to GeneratorItem
 * subclasses. Each call returns a new parser that resolves variables through the application's
 * main variable provider.
 */
package com.welrelia.onatoucha.generator.config;

import android.content.Context;

import com.welrelia.onatoucha.deepsleeplight.PlayerApplication;
import com.welrelia.onatoucha.generator.config.item.Blank;
import com.welrelia.onatoucha.generator.config.item.GeneratorConfig;
import com.welrelia.onatoucha.generator.config.item.Loop;
import com.welrelia.onatoucha.generator.config.item.Random;
import com.welrelia.onatoucha.generator.config.item.Segment;
import com.welrelia.onatoucha.generator.config.item.Sequence;
import com.welrelia.onatoucha.generator.config.item.Simultaneous;
import com.welrelia.xml.StringUtils;
import com.welrelia.xml.XmlParser;

public final class ConfigParserFactory
{
    /**
     * Static-only holder; never instantiated.
     */
    private ConfigParserFactory()
    {
    }

    public static XmlParser getConfigParser(Context context)
    {
        StringUtils.VariableProvider vp = PlayerApplication.getMainVariableProvider();
        XmlParser parser = new XmlParser(context, vp);
        parser.setLoopExpansion(false);
        parser.addClassModel("generator-config", GeneratorConfig.class);
        parser.addClassModel("simultaneous", Simultaneous.class);
        parser.addClassModel("segment", Segment.class);
        parser.addClassModel("loop", Loop.class);
        parser.addClassModel("blank", Blank.class);
        parser.addClassModel("random", Random.class);
        parser.addClassModel("sequence", Sequence.class);
        return parser;
    }
}
