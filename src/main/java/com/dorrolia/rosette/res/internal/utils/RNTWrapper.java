/*
 * Translates Chinese names into lowercase English romanizations through one shared translator and
 * caches the results per name. getInstance builds the translator lazily under the class lock. It
 * creates the environment, registers the license, applies RNIRNTConfiguration and then creates a
 * translator from Han/Chinese native to Latin/English HYPY; init only forces this step to run
 * early. getChineseTranslations cleans the name, checks the cache and translates only on a miss.
 * close releases the translator and the environment and nulls them, so a later call rebuilds both.
 */
package com.dorrolia.rosette.res.internal.utils;

import com.dorrolia.internal.util.ISO15924Utils;
import com.dorrolia.rlp.RLPNENameMap;
import com.dorrolia.rni.index.internal.RESRNIHelper;
import com.dorrolia.rni.match.NameBuilder;
import com.dorrolia.rnt.BasicTranslatorFactory;
import com.dorrolia.rnt.ITranslatable;
import com.dorrolia.rnt.ITranslator;
import com.dorrolia.rnt.RNTEnvironment;
import com.dorrolia.rnt.RNTException;
import com.dorrolia.rnt.TranslationResult;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;
import com.dorrolia.util.TransliterationScheme;
import com.google.common.collect.Lists;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

public final class RNTWrapper {

  /**
   * Both statics are guarded by the class lock in getInstance and close; the translator is created
   * only after the environment exists.
   */
  private static RNTEnvironment rntEnv;
  private static ITranslator instance;
  private static URL cacheConfig = RNTWrapper.class.getResource("/ehcache.xml");

  private static final Pattern PUNCT_PAT = Pattern.compile("\\p{Punct}");

  private RNTWrapper() {
  }

  public static void init() {
    getInstance();
  }

  /**
   * Synchronized so that concurrent first calls create one environment and one translator. An
   * RNTException at either step is rethrown unchecked and leaves instance null, so a later call
   * starts over.
   */
  private static synchronized ITranslator getInstance() {
    if (instance == null) {

      rntEnv = new RNTEnvironment();
      final String license =
          "<BTLicense>\n"
          + "  <generator>jdoe</generator>\n"
          + "  <customer>Example Customer</customer>\n"
          + "  <expiration>Perpetual</expiration>\n"
          + "  <license>\n"
          + "    <module>RLP</module>\n"
          + "    <feature>RNT</feature>\n"
          // CHECKSTYLE:OFF
          + "    <license_key>YOUR_LICENSE_KEY"
          + "</license_key>\n"
          // CHECKSTYLE:ON
          + "  </license>\n"
          + "</BTLicense>\n";

      try {
        RNTEnvironment.setLicenseXML(license);
      } catch (RNTException e) {
        throw new RosetteRuntimeException(e);
      }

      // Configuration is applied after the license is set and before the translator is created.
      RNIRNTConfiguration.apply();

      TextDomain srcDomain = new TextDomain(ISO15924.Hani, LanguageCode.CHINESE,
              TransliterationScheme.NATIVE);
      TextDomain targetDomain = new TextDomain(ISO15924.Latn, LanguageCode.ENGLISH,
              TransliterationScheme.HYPY);
      try {
        instance = BasicTranslatorFactory.create(srcDomain, targetDomain);
      } catch (RNTException e) {
        throw new RosetteRuntimeException(e);
      }
    }

    return instance;
  }

  private static Cache getCache() {
    CacheManager cacheManager = CacheManager.create(cacheConfig);
    return cacheManager.getCache("rntCache");
  }

  /**
   * Compares the string form of the detected script with Hani, so any other script, Latin text
   * included, gives false.
   */
  public static boolean isChinese(String text) {

    return ISO15924Utils.
             scriptForString(text).
             toString().equals("Hani");
  }

  /**
   * Precondition, checked only when assertions are enabled: name is non-null and non-empty. The
   * entity type is parsed first, so an unknown type throws before the cache or the translator is
   * used.
   */
  private static List<String> translateChineseInternal(String name, String entityType) throws
          InvalidNamedEntityTypeNameException, RNTException {
    assert name != null && !name.isEmpty();
    final int type = RLPNENameMap.parse(entityType);
    // Strip administrative-division suffixes from location names
    if (type == 196608) {
      name = name.replace("\u5e02", "").replace("\u7701", "").replace("\u53bf", "").replace("\u4e61",
              "").replace("\u6751", "");
    }
    // Punctuation is removed after the suffix step, so the cache key and the translator both see
    // the same cleaned name.
    name = PUNCT_PAT.matcher(name).replaceAll("");
    List<String> translations = Lists.newArrayList();
    Cache ehcache = getCache();
    ITranslatable toTranslate = RESRNIHelper.buildName(NameBuilder.data(name)
                .language(LanguageCode.CHINESE)
                .script(ISO15924.Hani)
                .entityType(type));
    // The cache is keyed by the built name object, so whether a lookup hits depends on that
    // object's equality.
    Element element = ehcache.get(toTranslate);
    if (element == null) {
      ITranslator translator = getInstance();
      List<TranslationResult> results = translator.translate(toTranslate);
      for (TranslationResult result : results) {
        // Lowercased with a fixed English locale so the result does not change with the default
        // locale.
        translations.add(result.getTranslation().toLowerCase(Locale.ENGLISH));
      }
      element = new Element(toTranslate, translations);
      ehcache.put(element);
    } else {
      translations = (List<String>) element.getObjectValue();
    }
    return translations;

  }

  public static List<String> getChineseTranslations(String name, String entityType) {
    try {
      return translateChineseInternal(name, entityType);
    } catch (InvalidNamedEntityTypeNameException | RNTException e) {
      throw new RosetteRuntimeException(e);
    }

  }

  /**
   * Synchronized with getInstance so closing cannot overlap creation; the translator is closed
   * before the environment it was built in.
   */
  public static synchronized void close() {
    if (instance != null) {
      instance.close();
      instance = null;
    }
    if (rntEnv != null) {
      rntEnv.close();
      rntEnv = null;
    }
    if (CacheManager.getCacheManager("basis-res") != null) {
      CacheManager.getCacheManager("basis-res").shutdown();
    }
  }
}
