<?xml version="1.0" encoding="UTF-8"?>
<!-- CollaborationServlet's default pages over the rich XML (FFOutcome/FFGroup), chosen by
     _DISP_: classes.html, class.html, objects.html, object.html. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:param name="_ROOT_"/>
  <xsl:param name="_MODE_" select="'view'"/>
  <xsl:param name="_DISP_"/>
  <xsl:param name="_NOUN_"/>
  <xsl:param name="_UUID_"/>
  <xsl:param name="_COND_"/>
  <xsl:param name="_MIME_"/>

  <xsl:template match="/">
    <html>
      <head><title><xsl:value-of select="concat($_NOUN_, ' ', $_DISP_)"/></title></head>
      <body>
        <p><a href="{$_ROOT_}/{$_MODE_}/">Classes</a></p>
        <xsl:if test="FFOutcome/FFGroup/@MSG">
          <p><xsl:value-of select="FFOutcome/FFGroup/@MSG"/></p>
        </xsl:if>
        <xsl:choose>
          <xsl:when test="$_DISP_ = 'class.html'">
            <xsl:apply-templates select="FFOutcome/FFGroup/FFObject[1]" mode="class"/>
          </xsl:when>
          <xsl:when test="$_DISP_ = 'objects.html'">
            <xsl:apply-templates select="FFOutcome/FFGroup" mode="objects"/>
          </xsl:when>
          <xsl:when test="$_DISP_ = 'object.html'">
            <xsl:apply-templates select="FFOutcome/FFGroup/FFObject[1]" mode="object"/>
          </xsl:when>
          <xsl:otherwise>
            <xsl:apply-templates select="FFOutcome/FFGroup" mode="classes"/>
          </xsl:otherwise>
        </xsl:choose>
      </body>
    </html>
  </xsl:template>

  <!-- classes.html: one link per class of the schema group -->
  <xsl:template match="FFGroup" mode="classes">
    <h1>Classes</h1>
    <ul>
      <xsl:for-each select="FFObject">
        <li><a href="{$_ROOT_}/{$_MODE_}/{@TYPE}/"><xsl:value-of select="@TYPE"/></a></li>
      </xsl:for-each>
    </ul>
  </xsl:template>

  <!-- class.html: the class's attributes and a query form -->
  <xsl:template match="FFObject" mode="class">
    <h1>Class <xsl:value-of select="@TYPE"/></h1>
    <table border="1">
      <tr><th>Name</th><th>Type</th><th>Key</th></tr>
      <xsl:for-each select="FFAtt">
        <tr><td><xsl:value-of select="@NAME"/></td><td><xsl:value-of select="@TYPE"/></td><td><xsl:value-of select="@KEY"/></td></tr>
      </xsl:for-each>
    </table>
    <h2>Query</h2>
    <form method="get" action="{$_ROOT_}/{$_MODE_}/{@TYPE}">
      <table>
        <xsl:for-each select="FFAtt">
          <tr><td><xsl:value-of select="@NAME"/></td><td><input type="text" name="{@NAME}"/></td></tr>
        </xsl:for-each>
      </table>
      <input type="submit" value="Query"/>
    </form>
  </xsl:template>

  <!-- objects.html: one row per object, columns from the first object's attributes -->
  <xsl:template match="FFGroup" mode="objects">
    <h1><xsl:value-of select="$_NOUN_"/> objects (<xsl:value-of select="count(FFObject)"/>)</h1>
    <xsl:variable name="cols" select="FFObject[1]/FFAtt"/>
    <table border="1">
      <tr><xsl:for-each select="$cols"><th><xsl:value-of select="@NAME"/></th></xsl:for-each></tr>
      <xsl:for-each select="FFObject">
        <xsl:variable name="obj" select="."/>
        <tr>
          <xsl:for-each select="$cols">
            <td><xsl:apply-templates select="$obj/FFAtt[@NAME = current()/@NAME]"/></td>
          </xsl:for-each>
        </tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <!-- object.html: one object's attributes -->
  <xsl:template match="FFObject" mode="object">
    <h1><xsl:value-of select="@TYPE"/><xsl:text> </xsl:text><xsl:value-of select="$_UUID_"/></h1>
    <table border="1">
      <xsl:for-each select="FFAtt">
        <tr><th><xsl:value-of select="@NAME"/></th><td><xsl:apply-templates select="."/></td></tr>
      </xsl:for-each>
    </table>
  </xsl:template>

  <!-- an attribute's values, joined -->
  <xsl:template match="FFAtt">
    <xsl:for-each select="FFValue">
      <xsl:if test="position() &gt; 1">, </xsl:if>
      <xsl:value-of select="."/>
    </xsl:for-each>
  </xsl:template>

</xsl:stylesheet>
